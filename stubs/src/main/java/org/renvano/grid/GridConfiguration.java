/*
 * Stand-in for the grid kernel's node configuration: a plain bean, filled from code or from a Spring XML file
 * (see GridFactory), with the properties of Mongo, DR and security.
 */
package org.renvano.grid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.management.MBeanServer;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;

public class GridConfiguration {
    private String gridName;

    private UUID nodeId;

    private Map<String, ?> userAttrs = new HashMap<>();

    private String licUrl;

    private String smtpHost;

    private String[] adminEmails;

    private GridCacheConfiguration[] cacheCfg;

    private GridMarshaller marsh;

    private GridAuthenticationSpi authSpi;

    private GridSecureSessionSpi secSesSpi;

    private GridSecurityCredentials secCreds;

    private MBeanServer mbeanSrv;

    private byte dataCenterId;

    private String locHost;

    private boolean daemon;

    private GridLogger log;

    private int[] inclEvtTypes;

    private int restTcpPort;

    private String home;

    private GridDrSenderHubConfiguration drSndHubCfg;

    private GridDrReceiverHubConfiguration drRcvHubCfg;

    private org.renvano.grid.mongo.GridMongoConfiguration mongoCfg;

    private java.util.concurrent.ExecutorService execSvc;

    public GridConfiguration() {
        // No-op.
    }

    public String getGridName() {
        return gridName;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public void setNodeId(UUID nodeId) {
        this.nodeId = nodeId;
    }

    public Map<String, ?> getUserAttributes() {
        return userAttrs;
    }

    public void setUserAttributes(Map<String, ?> userAttrs) {
        this.userAttrs = userAttrs;
    }

    /** @return URL of the licence file; {@code null} means {@code renvano-license.xml} in the home folder. */
    public String getLicenseUrl() {
        return licUrl;
    }

    public void setLicenseUrl(String licUrl) {
        this.licUrl = licUrl;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String[] getAdminEmails() {
        return adminEmails;
    }

    public void setAdminEmails(String[] adminEmails) {
        this.adminEmails = adminEmails;
    }

    public GridCacheConfiguration[] getCacheConfiguration() {
        return cacheCfg;
    }

    public void setCacheConfiguration(GridCacheConfiguration... cacheCfg) {
        this.cacheCfg = cacheCfg;
    }

    public GridMarshaller getMarshaller() {
        return marsh;
    }

    public void setMarshaller(GridMarshaller marsh) {
        this.marsh = marsh;
    }

    /** @return Authentication SPI; when set, the node starts its authentication and security managers. */
    public GridAuthenticationSpi getAuthenticationSpi() {
        return authSpi;
    }

    public void setAuthenticationSpi(GridAuthenticationSpi authSpi) {
        this.authSpi = authSpi;
    }

    /** @return Secure session SPI; when set, the node starts its secure session manager. */
    public GridSecureSessionSpi getSecureSessionSpi() {
        return secSesSpi;
    }

    public void setSecureSessionSpi(GridSecureSessionSpi secSesSpi) {
        this.secSesSpi = secSesSpi;
    }

    /** @return Credentials the node joins a secured topology with. */
    public GridSecurityCredentials getSecurityCredentials() {
        return secCreds;
    }

    public void setSecurityCredentials(GridSecurityCredentials secCreds) {
        this.secCreds = secCreds;
    }

    public MBeanServer getMBeanServer() {
        return mbeanSrv;
    }

    public void setMBeanServer(MBeanServer mbeanSrv) {
        this.mbeanSrv = mbeanSrv;
    }

    public byte getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(byte dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getLocalHost() {
        return locHost;
    }

    public void setLocalHost(String locHost) {
        this.locHost = locHost;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public GridLogger getGridLogger() {
        return log;
    }

    public void setGridLogger(GridLogger log) {
        this.log = log;
    }

    /** @return Event types recorded by the node; {@code null} records all. */
    public int[] getIncludeEventTypes() {
        return inclEvtTypes;
    }

    public void setIncludeEventTypes(int... inclEvtTypes) {
        this.inclEvtTypes = inclEvtTypes;
    }

    /** @return Loopback port on which the node answers GridClient calls, 0 for none. */
    public int getRestTcpPort() {
        return restTcpPort;
    }

    public void setRestTcpPort(int restTcpPort) {
        this.restTcpPort = restTcpPort;
    }

    /** @return Home folder (licence file, logs); {@code null} means the system property or the working folder. */
    public String getRenvanoHome() {
        return home;
    }

    public void setRenvanoHome(String home) {
        this.home = home;
    }

    /** @return DR sender hub configuration, {@code null} if the node is no sender hub. */
    public GridDrSenderHubConfiguration getDrSenderHubConfiguration() {
        return drSndHubCfg;
    }

    public void setDrSenderHubConfiguration(GridDrSenderHubConfiguration drSndHubCfg) {
        this.drSndHubCfg = drSndHubCfg;
    }

    /** @return DR receiver hub configuration, {@code null} if the node is no receiver hub. */
    public GridDrReceiverHubConfiguration getDrReceiverHubConfiguration() {
        return drRcvHubCfg;
    }

    public void setDrReceiverHubConfiguration(GridDrReceiverHubConfiguration drRcvHubCfg) {
        this.drRcvHubCfg = drRcvHubCfg;
    }

    /** @return Mongo configuration; a node that has one starts the Mongo processor. */
    public org.renvano.grid.mongo.GridMongoConfiguration getMongoConfiguration() {
        return mongoCfg;
    }

    public void setMongoConfiguration(org.renvano.grid.mongo.GridMongoConfiguration mongoCfg) {
        this.mongoCfg = mongoCfg;
    }

    public java.util.concurrent.ExecutorService getExecutorService() {
        return execSvc;
    }

    public void setExecutorService(java.util.concurrent.ExecutorService execSvc) {
        this.execSvc = execSvc;
    }

    /** @return Home folder (the GUI's name for {@link #getRenvanoHome()}). */
    public String getRenvaNoHome() {
        return getRenvanoHome();
    }

    /** CommunicationSpi. */
    private Object communicationSpi;

    /** DiscoveryStartupDelay. */
    private long discoveryStartupDelay = 60000;

    /** ExecutorService. */
    private java.util.concurrent.ExecutorService executorService;

    /** ExecutorServiceShutdown. */
    private boolean executorServiceShutdown = true;

    /** GgfsConfiguration. */
    private org.renvano.grid.ggfs.GridGgfsConfiguration[] ggfsConfiguration;

    /** IncludeProperties. */
    private String[] includeProperties;

    /** LifecycleBeans. */
    private Object[] lifecycleBeans;

    /** MetricsExpireTime. */
    private long metricsExpireTime = Long.MAX_VALUE;

    /** MetricsHistorySize. */
    private int metricsHistorySize = 10000;

    /** MetricsLogFrequency. */
    private long metricsLogFrequency = 60000;

    /** NetworkTimeout. */
    private long networkTimeout = 5000;

    /** PeerClassLoadingExecutorService. */
    private java.util.concurrent.ExecutorService peerClassLoadingExecutorService;

    /** PeerClassLoadingExecutorServiceShutdown. */
    private boolean peerClassLoadingExecutorServiceShutdown = true;

    /** PeerClassLoadingLocalClassPathExclude. */
    private String[] peerClassLoadingLocalClassPathExclude;

    /** PeerClassLoadingMissedResourcesCacheSize. */
    private int peerClassLoadingMissedResourcesCacheSize = 100;

    /** RestAccessibleFolders. */
    private String[] restAccessibleFolders;

    /** RestJettyPath. */
    private String restJettyPath;

    /** RestTcpHost. */
    private String restTcpHost;

    /** RestTcpSslContextFactory. */
    private Object restTcpSslContextFactory;

    /** SegmentCheckFrequency. */
    private long segmentCheckFrequency = 10000;

    /** SegmentationPolicy. */
    private String segmentationPolicy = "STOP";

    /** SegmentationResolvers. */
    private Object[] segmentationResolvers;

    /** SmtpFromEmail. */
    private String smtpFromEmail;

    /** SmtpPort. */
    private int smtpPort = 25;

    /** SmtpUsername. */
    private String smtpUsername;

    /** StreamerConfiguration. */
    private org.renvano.grid.streamer.GridStreamerConfiguration[] streamerConfiguration;

    /** SystemExecutorService. */
    private java.util.concurrent.ExecutorService systemExecutorService;

    /** SystemExecutorServiceShutdown. */
    private boolean systemExecutorServiceShutdown = true;

    /** AllSegmentationResolversPassRequired. */
    private boolean allSegmentationResolversPassRequired = true;

    /** LifeCycleEmailNotification. */
    private boolean lifeCycleEmailNotification = true;

    /** PeerClassLoadingEnabled. */
    private boolean peerClassLoadingEnabled = true;

    /** RestEnabled. */
    private boolean restEnabled = true;

    /** RestTcpSslEnabled. */
    private boolean restTcpSslEnabled;

    /** SmtpSsl. */
    private boolean smtpSsl;

    /** SmtpStartTls. */
    private boolean smtpStartTls;

    /** WaitForSegmentOnStart. */
    private boolean waitForSegmentOnStart = true;

    public Object getCommunicationSpi() {
        return communicationSpi;
    }

    public void setCommunicationSpi(Object communicationSpi) {
        this.communicationSpi = communicationSpi;
    }

    public long getDiscoveryStartupDelay() {
        return discoveryStartupDelay;
    }

    public void setDiscoveryStartupDelay(long discoveryStartupDelay) {
        this.discoveryStartupDelay = discoveryStartupDelay;
    }

    public boolean isExecutorServiceShutdown() {
        return executorServiceShutdown;
    }

    public void setExecutorServiceShutdown(boolean executorServiceShutdown) {
        this.executorServiceShutdown = executorServiceShutdown;
    }

    public org.renvano.grid.ggfs.GridGgfsConfiguration[] getGgfsConfiguration() {
        return ggfsConfiguration;
    }

    public void setGgfsConfiguration(org.renvano.grid.ggfs.GridGgfsConfiguration[] ggfsConfiguration) {
        this.ggfsConfiguration = ggfsConfiguration;
    }

    public String[] getIncludeProperties() {
        return includeProperties;
    }

    public void setIncludeProperties(String[] includeProperties) {
        this.includeProperties = includeProperties;
    }

    public Object[] getLifecycleBeans() {
        return lifecycleBeans;
    }

    public void setLifecycleBeans(Object[] lifecycleBeans) {
        this.lifecycleBeans = lifecycleBeans;
    }

    public long getMetricsExpireTime() {
        return metricsExpireTime;
    }

    public void setMetricsExpireTime(long metricsExpireTime) {
        this.metricsExpireTime = metricsExpireTime;
    }

    public int getMetricsHistorySize() {
        return metricsHistorySize;
    }

    public void setMetricsHistorySize(int metricsHistorySize) {
        this.metricsHistorySize = metricsHistorySize;
    }

    public long getMetricsLogFrequency() {
        return metricsLogFrequency;
    }

    public void setMetricsLogFrequency(long metricsLogFrequency) {
        this.metricsLogFrequency = metricsLogFrequency;
    }

    public long getNetworkTimeout() {
        return networkTimeout;
    }

    public void setNetworkTimeout(long networkTimeout) {
        this.networkTimeout = networkTimeout;
    }

    public java.util.concurrent.ExecutorService getPeerClassLoadingExecutorService() {
        return peerClassLoadingExecutorService;
    }

    public void setPeerClassLoadingExecutorService(java.util.concurrent.ExecutorService peerClassLoadingExecutorService) {
        this.peerClassLoadingExecutorService = peerClassLoadingExecutorService;
    }

    public boolean isPeerClassLoadingExecutorServiceShutdown() {
        return peerClassLoadingExecutorServiceShutdown;
    }

    public void setPeerClassLoadingExecutorServiceShutdown(boolean peerClassLoadingExecutorServiceShutdown) {
        this.peerClassLoadingExecutorServiceShutdown = peerClassLoadingExecutorServiceShutdown;
    }

    public String[] getPeerClassLoadingLocalClassPathExclude() {
        return peerClassLoadingLocalClassPathExclude;
    }

    public void setPeerClassLoadingLocalClassPathExclude(String[] peerClassLoadingLocalClassPathExclude) {
        this.peerClassLoadingLocalClassPathExclude = peerClassLoadingLocalClassPathExclude;
    }

    public int getPeerClassLoadingMissedResourcesCacheSize() {
        return peerClassLoadingMissedResourcesCacheSize;
    }

    public void setPeerClassLoadingMissedResourcesCacheSize(int peerClassLoadingMissedResourcesCacheSize) {
        this.peerClassLoadingMissedResourcesCacheSize = peerClassLoadingMissedResourcesCacheSize;
    }

    public String[] getRestAccessibleFolders() {
        return restAccessibleFolders;
    }

    public void setRestAccessibleFolders(String[] restAccessibleFolders) {
        this.restAccessibleFolders = restAccessibleFolders;
    }

    public String getRestJettyPath() {
        return restJettyPath;
    }

    public void setRestJettyPath(String restJettyPath) {
        this.restJettyPath = restJettyPath;
    }

    public String getRestTcpHost() {
        return restTcpHost;
    }

    public void setRestTcpHost(String restTcpHost) {
        this.restTcpHost = restTcpHost;
    }

    public Object getRestTcpSslContextFactory() {
        return restTcpSslContextFactory;
    }

    public void setRestTcpSslContextFactory(Object restTcpSslContextFactory) {
        this.restTcpSslContextFactory = restTcpSslContextFactory;
    }

    public long getSegmentCheckFrequency() {
        return segmentCheckFrequency;
    }

    public void setSegmentCheckFrequency(long segmentCheckFrequency) {
        this.segmentCheckFrequency = segmentCheckFrequency;
    }

    public String getSegmentationPolicy() {
        return segmentationPolicy;
    }

    public void setSegmentationPolicy(String segmentationPolicy) {
        this.segmentationPolicy = segmentationPolicy;
    }

    public Object[] getSegmentationResolvers() {
        return segmentationResolvers;
    }

    public void setSegmentationResolvers(Object[] segmentationResolvers) {
        this.segmentationResolvers = segmentationResolvers;
    }

    public String getSmtpFromEmail() {
        return smtpFromEmail;
    }

    public void setSmtpFromEmail(String smtpFromEmail) {
        this.smtpFromEmail = smtpFromEmail;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public org.renvano.grid.streamer.GridStreamerConfiguration[] getStreamerConfiguration() {
        return streamerConfiguration;
    }

    public void setStreamerConfiguration(org.renvano.grid.streamer.GridStreamerConfiguration[] streamerConfiguration) {
        this.streamerConfiguration = streamerConfiguration;
    }

    public java.util.concurrent.ExecutorService getSystemExecutorService() {
        return systemExecutorService;
    }

    public void setSystemExecutorService(java.util.concurrent.ExecutorService systemExecutorService) {
        this.systemExecutorService = systemExecutorService;
    }

    public boolean isSystemExecutorServiceShutdown() {
        return systemExecutorServiceShutdown;
    }

    public void setSystemExecutorServiceShutdown(boolean systemExecutorServiceShutdown) {
        this.systemExecutorServiceShutdown = systemExecutorServiceShutdown;
    }

    public boolean isAllSegmentationResolversPassRequired() {
        return allSegmentationResolversPassRequired;
    }

    public void setAllSegmentationResolversPassRequired(boolean allSegmentationResolversPassRequired) {
        this.allSegmentationResolversPassRequired = allSegmentationResolversPassRequired;
    }

    public boolean isLifeCycleEmailNotification() {
        return lifeCycleEmailNotification;
    }

    public void setLifeCycleEmailNotification(boolean lifeCycleEmailNotification) {
        this.lifeCycleEmailNotification = lifeCycleEmailNotification;
    }

    public boolean isPeerClassLoadingEnabled() {
        return peerClassLoadingEnabled;
    }

    public void setPeerClassLoadingEnabled(boolean peerClassLoadingEnabled) {
        this.peerClassLoadingEnabled = peerClassLoadingEnabled;
    }

    public boolean isRestEnabled() {
        return restEnabled;
    }

    public void setRestEnabled(boolean restEnabled) {
        this.restEnabled = restEnabled;
    }

    public boolean isRestTcpSslEnabled() {
        return restTcpSslEnabled;
    }

    public void setRestTcpSslEnabled(boolean restTcpSslEnabled) {
        this.restTcpSslEnabled = restTcpSslEnabled;
    }

    public boolean isSmtpSsl() {
        return smtpSsl;
    }

    public void setSmtpSsl(boolean smtpSsl) {
        this.smtpSsl = smtpSsl;
    }

    public boolean isSmtpStartTls() {
        return smtpStartTls;
    }

    public void setSmtpStartTls(boolean smtpStartTls) {
        this.smtpStartTls = smtpStartTls;
    }

    public boolean isWaitForSegmentOnStart() {
        return waitForSegmentOnStart;
    }

    public void setWaitForSegmentOnStart(boolean waitForSegmentOnStart) {
        this.waitForSegmentOnStart = waitForSegmentOnStart;
    }

    /** @return Same as {@link #isExecutorServiceShutdown()}. */
    public boolean getExecutorServiceShutdown() {
        return isExecutorServiceShutdown();
    }

    /** @return Same as {@link #isSystemExecutorServiceShutdown()}. */
    public boolean getSystemExecutorServiceShutdown() {
        return isSystemExecutorServiceShutdown();
    }

    /** @return Same as {@link #isPeerClassLoadingExecutorServiceShutdown()}. */
    public boolean getPeerClassLoadingExecutorServiceShutdown() {
        return isPeerClassLoadingExecutorServiceShutdown();
    }
}
