/*
 * Stand-in for the grid kernel's node configuration: a plain bean, filled from code or from a Spring XML file
 * (see GridFactory). Other parts add their configuration properties here (Mongo, DR, security).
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
}
