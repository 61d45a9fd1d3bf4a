package org.renvano.visor.gui.pref

import java.awt.{Dimension, Font, Point}

import org.renvano.visor.gui.common.VisorHeatMap
import org.renvano.visor.gui.common.VisorHeatMaps._
import org.renvano.visor.gui.model.data.VisorConnectionKind.VisorConnectionKind
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorInternalConnectDescriptor, VisorServerAddress}
import org.renvano.visor.gui.pref.VisorHeatMapKey._
import org.renvano.visor.gui.pref.VisorPreferences._

import org.apache.ignite.internal.util.scala.impl

import rapture.core.modes.returnOption._
import rapture.json._
import jsonBackends.scalaJson._

/**
 * Common preference events and heat map keys.
 */
trait VisorCommonUpdatePreferenceEvent extends Enumeration {
    /**
     * These names are used as JSON field names for stored heat maps. Renaming one, including
     * "ggfs.free", leaves previously saved values unread, and the getter then returns the default.
     */
    val CPU_LOAD = super.Value("cpu.load")
    val GC_LOAD = super.Value("gc.load")
    val FREE_HEAP = super.Value("free.heap")
    val IGFS_FREE_SPACE = super.Value("ggfs.free")
    val CACHE_HITS = super.Value("cache.hits")
    val CACHE_READS = super.Value("cache.reads")
    val CACHE_COMMITS = super.Value("cache.commits")
    val CACHE_DEVIATION_PARTS = super.Value("cache.deviation.parts")
    val CACHE_DEVIATION_KEYS = super.Value("cache.deviation.keys")
    val CACHE_COLLECT_METRICS = super.Value("model.cache.collect")
    val IGFS_PROFILER_UNIFORMITY = super.Value("igfs.profiler.uniformity")
    val SECURE_CONNECTION_IDLE_TIMEOUT = super.Value("secure.connection.idle.timeout")
}

/**
 * Enumeration for heat maps.
 */
object VisorHeatMapKey extends Enumeration with VisorCommonUpdatePreferenceEvent {
    /**
     * Each object mixing in the trait gets its own Value instances. As a result,
     * VisorHeatMapKey.CPU_LOAD and VisorUpdatePreferenceEvent.CPU_LOAD are different values.
     */
    type VisorHeatMapKey = Value
}

/**
 * Enumeration for update preference kinds.
 */
object VisorUpdatePreferenceEvent extends Enumeration with VisorCommonUpdatePreferenceEvent {
    type VisorUpdatePreferenceEvent = Value

    val LOG_FONT = Value("logTab.font")
    val FILE_MANAGER_PATH_HISTORY_SIZE = Value("filemanager.historySize")
}

/**
 * ==Overview==
 * Defines interface for a common preferences support.
 *
 * ==Usage==
 * Extend this trait to provide base preferences implementation.
 */
trait VisorPreferences {

    /**
     * Stores the window `state` (frame selector) value (see `java.awt.Frame`).
     *
     * @param state Frame state to set to.
     */
    @impl def mainFrameState(state: Int)

    /**
     * Gets stored main frame state (frame selector). Note that in cases when
     * no initial value has been set `None` will be returned. In this case
     * standard Java API default - `java.awt.Frame.NORMAL` - should be assumed.
     *
     * @return Stored window state.
     * @see `java.awt.Frame`
     */
    @impl def mainFrameState: Option[Int]

    /**
     * Stores the window size value.
     *
     * @param dim Size to set to.
     */
    @impl def mainFrameSize(dim: Dimension)

    /**
     * Gets stored main frame width. Note that in cases when no initial value has been set
     * standard Java API default will be assumed.
     *
     * @return Stored main frame width.
     */
    @impl def mainFrameSize: Dimension

    /**
     * Stores the window coordinates.
     *
     * @param location coordinates to set to.
     */
    @impl def mainFrameLocation(location: Point)

    /**
     * Gets stored main frame coordinates. Note that in cases when no initial value has been set
     * standard Java API default will be assumed.
     *
     * @return Stored main frame location.
     */
    @impl def mainFrameLocation: Option[Point]

    /**
     * Sets auto connect flag.
     *
     * @param connect `true` if Visor console should try to auto-connect on startup.
     */
    @impl def autoConnect(connect: Boolean)

    /**
     * Gets auto connect flag.
     *
     * @return `true` if Visor console should try to auto-connect on startup.
     */
    @impl def autoConnect: Boolean

    /**
     * Sets data refresh frequency in milliseconds.
     *
     * @param freq Data refresh frequency in milliseconds.
     */
    @impl def refreshFrequency(freq: Long)

    /**
     * Gets data refresh frequency in milliseconds.
     *
     * @return Data refresh frequency in milliseconds.
     */
    @impl def refreshFrequency: Long

    /**
     * Sets idle timeout in seconds.
     *
     * @param timeout Idle timeout in seconds.
     */
    @impl def idleTimeout(timeout: Int)

    /**
     * Idle timeout in seconds.
     *
     * @return Idle timeout in seconds.
     */
    @impl def idleTimeout: Int

    /**
     * Sets long operation timeout multiplier factor.
     *
     * @param timeout Timeout in seconds.
     */
    @impl def longOperationTimeoutMultiplier(timeout: Int)

    /**
     * Gets long operation timeout multiplier factor.
     */
    @impl def longOperationTimeoutMultiplier: Int

    /**
     * Sets events throttle counter in milliseconds.
     *
     * @param throttle Events throttle counter in milliseconds.
     */
    @impl def eventsThrottle(throttle: Long)

    /**
     * @return Events throttle counter in milliseconds.
     */
    @impl def eventsThrottle: Long

    /**
     * Defines property that enables or disables collect metrics from client nodes.
     *
     * @return `true` if Visor console should collect metrics from client nodes.
     */
    @impl def collectClients: Boolean

    /**
     * Enables or disables collect metrics from client nodes.
     *
     * @param collect `true` if Visor console should collect metrics from client nodes.
     */
    @impl def collectClients(collect: Boolean)

    /**
     * @param displayBufSz Log viewer display buffer size.
     * @param networkBufSz Log viewer network buffer size.
     * @param fontName Font name.
     * @param fontSize Font size.
     */
    @impl def logViewer(displayBufSz: Int, networkBufSz: Int, fontName: String, fontSize: Int)

    /**
     * Defined log viewer preferences.
     */
    @impl def logViewer: VisorLogViewerPref

    /**
     * Sets trigger configuration active flag.
     *
     * @param triggerName Trigger name.
     * @param active Activation flag value.
     */
    @impl def triggerActive(triggerName: String, active: Boolean)

    /**
     * Gets trigger configuration active flag.
     *
     * @param triggerName Trigger name.
     * @return Activation flag value.
     */
    @impl def triggerActive(triggerName: String): Boolean

    /**
     * Sets trigger configuration grace period.
     *
     * @param triggerName Trigger name.
     * @param gracePeriod Trigger trigger grace period.
     */
    @impl def triggerGracePeriod(triggerName: String, gracePeriod: Int)

    /**
     * Gets trigger configuration grace period.
     *
     * @param triggerName Trigger name.
     */
    @impl def triggerGracePeriod(triggerName: String): Int

    /**
     * Sets trigger configuration value.
     *
     * @param triggerName Trigger name.
     * @param value Trigger value.
     */
    @impl def triggerValue(triggerName: String, value: Int)

    /**
     * Gets trigger configuration value.
     *
     * @param triggerName Trigger name.
     * @return Trigger value.
     */
    @impl def triggerValue(triggerName: String): Option[Int]

    /**
     * Sets whether or not telemetry is enabled.
     *
     * @param enabled Whether or not telemetry is enabled.
     */
    @impl def telemetryEnabled(enabled: Boolean)

    /**
     * Gets whether or not telemetry is enabled.
     */
    @impl def telemetryEnabled: Boolean

    /**
     * Sets telemetry script configuration.
     *
     * @param enabled Enabled flag.
     * @param workFolder Working folder.
     * @param script Script file path.
     */
    @impl def telemetryScript(enabled: Boolean, workFolder: String, script: String)

    /**
     * Gets telemetry script configuration.
     *
     * @return Telemetry script configuration.
     */
    @impl def telemetryScript: VisorTelemetryScriptPref

    /**
     * Sets telemetry email notification configuration
     *
     * @param enabled Enabled flag.
     * @param smtpHost SMTP server host.
     * @param smtpPort SMTP server port.
     * @param fromEmail From email.
     * @param password Email password.
     * @param ssl SSL flag.
     * @param addresses Addresses.
     */
    @impl def telemetryNotification(enabled: Boolean, smtpHost: String, smtpPort: Int,
        fromEmail: String, password: String, ssl: Boolean, addresses: String)

    /**
     * Gets telemetry email notification configuration.
     *
     * @return Telemetry email notification configuration.
     */
    @impl def telemetryNotification: VisorTelemetryNotificationPref

    /**
     * Sets the heat map value for given key.
     *
     * @param key Key (identification) for heat map.
     * @param value New heat map for given key.
     */
    @impl def heatMap(key: VisorHeatMapKey, value: VisorHeatMap)

    /**
     * Gets the heat map value for given key.
     *
     * @param key Key (identification) for heat map.
     * @return Heat map for given key.
     */
    @impl def heatMap(key: VisorHeatMapKey): VisorHeatMap

    /**
     * Defines whether cache system should be shown.
     *
     * @param show Whether cache system should be shown.
     */
    @impl def cacheShowSystem(show: Boolean)

    /**
     * Gets value defining whether cache system should be shown.
     *
     * @return Whether cache system should be shown.
     */
    @impl def cacheShowSystem: Boolean

    /**
     * Sets whether or not collect detailed metrics for caches.
     *
     * @param collect Whether or not collect detailed metrics for caches.
     */
    @impl def cacheCollectMetrics(collect: Boolean)

    /**
     * Gets whether or not collect detailed metrics for caches.
     *
     * @return `True` if detailed metrics for caches should be collected, `false` otherwise.
     */
    @impl def cacheCollectMetrics: Boolean

    /**
     * @param ignore Whether or cache groups should not be shown.
     */
    @impl def cacheIgnoreCacheGroups(ignore: Boolean): Unit

    /**
     * @return `True` if cache groups should not be shown.
     */
    @impl def cacheIgnoreCacheGroups: Boolean

    /**
     * Sets named time line series enabled flag.
     *
     * @param name Series name.
     * @param v Flag value.
     */
    @impl def setEnabledSeries(name: String, v: Boolean)

    /**
     * Gets named time line series enabled flag.
     *
     * @param name Series name.
     * @param dflt Default value for this flag.
     * @return Flag value.
     */
    @impl def enabledSeries(name: String, dflt: Boolean = false): Boolean

    /**
     * Sets chart span.
     *
     * @param name Chart name.
     * @param v Chart span.
     */
    @impl def chartSpan(name: String, v: Int)

    /**
     * Gets chart span, i.e. number of minutes its data frame should provide.
     *
     * @param name Chart name.
     * @return Span value.
     */
    @impl def chartSpan(name: String): Int

    /**
     * Records current time as a start of using Visor for open source.
     */
    @impl def beginUsingOfOpenSource()

    /**
     *  Sets time that Visor used to register.
     */
    @impl def registerForOpenSource()

    /**
     * Gets time when Visor used for open source first time.
     *
     * @return Recorded timestamp or `-1` if never recorded before.
     */
    @impl def visorForOpenSource: Long

    /**
     * Gets last established connection type.
     */
    @impl def lastConnectionKind: VisorConnectionKind

    /**
     * Sets current connection descriptor.
     *
     * @param cfg Current connect configuration.
     */
    @impl def connectConfigHistory(cfg: VisorInternalConnectDescriptor)

    /**
     * Gets last connect configuration history.
     *
     * @return Last used connect configurations sorted by lastUsed column.
     */
    @impl def connectConfigHistory:Seq[VisorInternalConnectDescriptor]

    /**
     * Sets current start nodes configuration descriptor.
     *
     * @param cfg Current configuration path.
     */
    @impl def startNodesConfigHistory(cfg: String)

    /**
     * Gets last start nodes configuration history.
     *
     * @return Last used start nodes configurations paths sorted by lastUsed column.
     */
    @impl def startNodesConfigHistory:Seq[VisorInternalConnectDescriptor]

    /**
     * Sets connect address history.
     *
     * @param hist Connect addresses history.
     */
    @impl def connectAddressHistory(hist: Seq[VisorServerAddress])

    /**
     * Gets connect addresses history.
     *
     * @return Last used connect addresses sorted by lastUsed column.
     */
    @impl def connectAddressHistory:Seq[VisorServerAddress]

    /**
     * Sets HDFS connection parameters.
     *
     * @param host HDFS host.
     * @param port HDFS port.
     * @param user HDFS user.
     * @param folder Folder.
     * @param timeout Timeout.
     */
    @impl def hdfsConnect(host: String, port: Int, user: String, folder: String, timeout: Int)

    /**
     * Gets HDFS connection parameters.
     */
    @impl def hdfsConnect: VisorHdfsPref

    /**
     * Sets new buffer size (in kilobytes) for file manager data and buffered input / output streams.
     *
     * @param sz Size in kilobytes.
     */
    @impl def fileManagerBuffer(sz: Int)

    /**
     * Gets buffer size (in kilobytes) for file manager data and buffered input / output streams.
     */
    @impl def fileManagerBuffer: Int

    /**
     * Sets file manager path history size.
     *
     * @param sz Size of the path history.
     */
    @impl def fileManagerPathHistorySize(sz: Int)

    /**
     * Gets file manager path history size.
     */
    @impl def fileManagerPathHistorySize: Int

    /**
     * Defines if metadata command should use full java class names.
     *
     * @param fullName Whether or not metadata command should use full java class names.
     */
    @impl def queryMetadataUseFullyQualifiedName(fullName: Boolean)

    /**
     * Gets if metadata command should use full java class names.
     *
     * @return `True` if metadata command should use full java class names.
     */
    @impl def queryMetadataUseFullyQualifiedName: Boolean

    /**
     * Sets SSL connection parameters.
     *
     * @param protocol SSL protocol
     * @param algorithm Key manager's algorithm
     * @param storeType Store type
     * @param keyStoreFilePath Path to key store file
     * @param trustStoreFilePath Path to trust store file
     * @param trustStoreDisabled Whether or not to disable trust store
     * @param cipherSuites Comma-separated list of cipher suites
     */
    @impl def connectionSslParameters(protocol: String, algorithm: String, storeType: String,
        keyStoreFilePath: String, trustStoreFilePath: String, trustStoreDisabled: Boolean, cipherSuites: String)

    /**
     * Gets SSL connection parameters.
     */
    @impl def connectionSslParameters: VisorSslPref
}

/**
 * All reads and the persisting setters lock on this. store() runs inside the same lock, so the
 * persisted state matches the in-memory tree.
 */
trait VisorJsonPreferences extends VisorPreferences with VisorJsonPersistent {
    @impl override def mainFrameState(state: Int) {
        this.synchronized {
            // Calling store() after the mutation persists the change immediately.
            prefs.mainframe.state = state

            store()
        }
    }

    @impl override def mainFrameState: Option[Int] = {
        this.synchronized {
            prefs.mainframe.state.as[Int]
        }
    }

    @impl def mainFrameSize(dim: Dimension) {
        prefs.mainframe.width = dim.width
        prefs.mainframe.height = dim.height
    }

    @impl def mainFrameSize: Dimension = {
        this.synchronized {
            // Each dimension falls back to DEFAULT_MIN_SIZE on its own. For example, a stored
            // width of 1024 with no height gives 1024x480.
            new Dimension(
                prefs.mainframe.width.as[Int].getOrElse(VisorPreferences.DEFAULT_MIN_SIZE.width),
                prefs.mainframe.height.as[Int].getOrElse(VisorPreferences.DEFAULT_MIN_SIZE.height)
            )
        }
    }

    @impl def mainFrameLocation(location: Point) {
        this.synchronized {
            prefs.mainframe.x = location.x
            prefs.mainframe.y = location.y

            store()
        }
    }

    @impl def mainFrameLocation: Option[Point] = {
        this.synchronized {
            val x = prefs.mainframe.x.as[Int]
            val y = prefs.mainframe.y.as[Int]
            // Both coordinates must be stored. With only one of them, the result is None and the
            // caller falls back to default placement.
            if (x.isDefined && y.isDefined) Some(new Point(x.get, y.get)) else None
        }
    }

    @impl def autoConnect(connect: Boolean) {
        prefs.connect.auto = connect
    }

    @impl def autoConnect: Boolean = {
        this.synchronized {
            prefs.connect.auto.as[Boolean].getOrElse[Boolean](false)
        }
    }

    @impl def refreshFrequency(freq: Long) {
        prefs.model.refreshFreq = freq
    }

    @impl def refreshFrequency: Long = {
        this.synchronized {
            // The value is read as a Double and truncated. A missing or non-numeric value yields
            // 3000.
            prefs.model.refreshFreq.as[Double].fold[Long](3000)(_.toLong)
        }
    }

    @impl def idleTimeout(timeout: Int) {
        prefs.model.idleTimeout = timeout
    }

    @impl def idleTimeout: Int = {
        this.synchronized {
            // A missing or non-numeric value yields 300000. Fractional stored values are truncated
            // toward zero.
            prefs.model.idleTimeout.as[Double].fold[Int](300000)(_.toInt)
        }
    }

    @impl def longOperationTimeoutMultiplier(timeout: Int) {
        prefs.model.longOperationTimeoutMultiplier = timeout
    }

    @impl def longOperationTimeoutMultiplier: Int = {
        this.synchronized {
            // A missing or non-integer value yields 3.
            prefs.model.longOperationTimeoutMultiplier.as[Int].fold[Int](3)(t ⇒ t)
        }
    }

    @impl def eventsThrottle(throttle: Long) {
        prefs.model.eventsThrottle = throttle
    }

    @impl def eventsThrottle: Long = {
        this.synchronized {
            // The value is read as a Double and truncated. A missing value yields 60000.
            prefs.model.eventsThrottle.as[Double].fold[Long](60000)(_.toLong)
        }
    }

    @impl def logViewer(displayBufSz: Int, networkBufSz: Int, fontName: String, fontSize: Int) {
        prefs.logTab = VisorLogViewerPref(displayBufSz, networkBufSz, fontName, fontSize)
    }

    @impl def logViewer: VisorLogViewerPref = {
        this.synchronized {
            // The whole log viewer record falls back to the defaults if any part fails to read
            // back as VisorLogViewerPref.
            prefs.logTab.as[VisorLogViewerPref].getOrElse(VisorLogViewerPref.dflt)
        }
    }

    @impl def triggerActive(triggerName: String, enabled: Boolean) {
        this.synchronized {
            // The trigger name is only known at run time, so the field is selected dynamically and
            // a per-trigger object is nested under triggers.
            prefs.triggers.selectDynamic(triggerName).enabled = enabled

            store()
        }
    }

    @impl def triggerActive(triggerName: String): Boolean = {
        this.synchronized {
            // Triggers count as active unless explicitly disabled.
            prefs.triggers.selectDynamic(triggerName).enabled.as[Boolean].getOrElse(true)
        }
    }

    @impl def triggerGracePeriod(triggerName: String, value: Int) {
        this.synchronized {
            prefs.triggers.selectDynamic(triggerName).gracePeriod = value

            store()
        }
    }

    @impl def triggerGracePeriod(triggerName: String): Int = {
        this.synchronized {
            // A trigger with no stored grace period gets 300.
            prefs.triggers.selectDynamic(triggerName).gracePeriod.as[Int].getOrElse(300)
        }
    }

    @impl def triggerValue(triggerName: String, value: Int) {
        this.synchronized {
            prefs.triggers.selectDynamic(triggerName).value = value

            store()
        }
    }

    @impl def triggerValue(triggerName: String): Option[Int] = {
        this.synchronized {
            // There is no default here, so a trigger whose value was never set yields None.
            prefs.triggers.selectDynamic(triggerName).value.as[Int]
        }
    }

    @impl def telemetryEnabled(enabled: Boolean) {
        this.synchronized {
            prefs.telemetry.enabled = enabled

            store()
        }
    }

    @impl def telemetryEnabled: Boolean = {
        this.synchronized {
            prefs.telemetry.enabled.as[Boolean].getOrElse(false)
        }
    }

    @impl def telemetryScript(enabled: Boolean, workFolder: String, scriptFile: String) {
        this.synchronized {
            // This replaces the whole script object. Fields not passed in are not kept.
            prefs.telemetry.script = VisorTelemetryScriptPref(enabled, workFolder, scriptFile)

            store()
        }
    }

    @impl def telemetryScript: VisorTelemetryScriptPref = {
        this.synchronized {
            // The defaults are disabled with empty folder and file, and they apply when the stored
            // object cannot be read back.
            prefs.telemetry.script.as[VisorTelemetryScriptPref].getOrElse(VisorTelemetryScriptPref.dflt)
        }
    }

    @impl def telemetryNotification(enabled: Boolean, smtpHost: String, smtpPort: Int,
        account: String, password: String, ssl: Boolean, emails: String) {
        this.synchronized {
            // This replaces the whole notification object with the given values.
            prefs.telemetry.email = VisorTelemetryNotificationPref(
                enabled, smtpHost, smtpPort, account, password, ssl, emails)

            store()
        }
    }

    @impl def telemetryNotification: VisorTelemetryNotificationPref = {
        this.synchronized {
            // The whole record falls back to VisorTelemetryNotificationPref.dflt when the stored
            // object cannot be read back.
            prefs.telemetry.email.as[VisorTelemetryNotificationPref].getOrElse(VisorTelemetryNotificationPref.dflt)
        }
    }

    @impl def heatMap(key: VisorHeatMapKey, value: VisorHeatMap) {
        // The enumeration name (for example "cpu.load") becomes the JSON field name under
        // renderers.
        prefs.renderers.updateDynamic(key.toString)(value)
    }

    @impl def heatMap(key: VisorHeatMapKey): VisorHeatMap = {
        this.synchronized {
            // Map.apply throws NoSuchElementException for a key with no default. Every key from
            // VisorCommonUpdatePreferenceEvent currently has an entry in DFLT_HEAT_MAPS.
            prefs.renderers.selectDynamic(key.toString).as[VisorHeatMap].getOrElse(DFLT_HEAT_MAPS(key))
        }
    }

    @impl def cacheShowSystem(show: Boolean) {
        this.synchronized {
            prefs.model.cache.showSystem = show

            store()
        }
    }

    @impl def cacheShowSystem: Boolean = {
        this.synchronized {
            // System caches are hidden unless explicitly enabled.
            prefs.model.cache.showSystem.as[Boolean].getOrElse(false)
        }
    }

    @impl def cacheCollectMetrics(collect: Boolean) {
        this.synchronized {
            prefs.model.cache.collect = collect

            store()
        }
    }

    @impl def cacheCollectMetrics: Boolean = {
        this.synchronized {
            // Detailed cache metrics are collected unless explicitly disabled.
            prefs.model.cache.collect.as[Boolean].getOrElse(true)
        }
    }

    @impl def cacheIgnoreCacheGroups(ignore: Boolean) {
        this.synchronized {
            prefs.model.cache.ignoreCacheGroups = ignore

            store()
        }
    }

    @impl def cacheIgnoreCacheGroups: Boolean = {
        this.synchronized {
            // Cache groups are shown unless explicitly ignored.
            prefs.model.cache.ignoreCacheGroups.as[Boolean].getOrElse(false)
        }
    }

    @impl def setEnabledSeries(seriesName: String, enabled: Boolean) {
        this.synchronized {
            // Each series name becomes its own boolean field under series.
            prefs.series.updateDynamic(seriesName)(enabled)

            store()
        }
    }

    @impl def enabledSeries(seriesName: String, dflt: Boolean = false): Boolean = {
        this.synchronized {
            // The caller-supplied dflt applies only when nothing is stored for this series.
            prefs.series.selectDynamic(seriesName).as[Boolean].getOrElse(dflt)
        }
    }

    @impl def chartSpan(chartName: String, span: Int) {
        this.synchronized {
            // Each chart name becomes its own field under charts.
            prefs.charts.updateDynamic(chartName)(span)

            store()
        }
    }

    @impl def chartSpan(chartName: String): Int = {
        this.synchronized {
            // A chart with no stored span gets 10.
            prefs.charts.selectDynamic(chartName).as[Int].getOrElse(10)
        }
    }

    @impl def beginUsingOfOpenSource() {
        this.synchronized {
            // The open-source timestamp moves through three states: -1 when never recorded, a
            // millisecond timestamp once started, and -2 once registered. This asserts the first
            // state, so calling it a second time throws AssertionError.
            assert(visorForOpenSource == -1)

            prefs.visor.oss = System.currentTimeMillis()

            store()
        }
    }

    @impl def registerForOpenSource() {
        this.synchronized {
            // Only a recorded timestamp (zero or more) may be registered. After this the stored
            // value is -2, so a second call fails the assertion.
            assert(visorForOpenSource >= 0)

            prefs.visor.oss = -2

            store()
        }
    }

    @impl def visorForOpenSource: Long = {
        this.synchronized {
            // The value is read as a Double and truncated to Long. A missing or unreadable field
            // maps to -1, the "never recorded" state that beginUsingOfOpenSource expects.
            prefs.visor.oss.as[Double].fold(-1L)(_.toLong)
        }
    }

    @impl def lastConnectionKind: VisorConnectionKind  = {
        this.synchronized {
            // Calling head needs a non-empty history. The address history falls back to a single
            // localhost entry, and the config history falls back to
            // VisorInternalConnectDescriptor.dflt when nothing is stored.
            val lastUsedCfg = connectConfigHistory.head.lastUsed
            val lastUsedAddr = connectAddressHistory.head.lastUsed

            // On equal lastUsed values, INTERNAL wins.
            if (lastUsedCfg >= lastUsedAddr)
                VisorConnectionKind.INTERNAL
            else
                VisorConnectionKind.EXTERNAL
        }
    }

    @impl def connectConfigHistory(curr: VisorInternalConnectDescriptor) {
        this.synchronized {
            // This keeps the most recent entry first, with one entry per cfgPath. For example,
            // history [a, b, c] plus a new b gives [b, a, c]. The list has no size limit, and if
            // nothing was stored yet, the default entries are persisted along with curr.
            val updated = Seq(curr) ++ connectConfigHistory.filter(_.cfgPath != curr.cfgPath)

            prefs.connect.configs = updated

            store()
        }
    }

    @impl def connectConfigHistory: Seq[VisorInternalConnectDescriptor] = {
        this.synchronized {
            // The whole preference tree is viewed as Json before navigating. With the returnOption
            // mode, a missing or unparsable configs field becomes an empty Seq.
            val hist = prefs.as[Json].get.connect.configs.as[Seq[VisorInternalConnectDescriptor]]
                .getOrElse[Seq[VisorInternalConnectDescriptor]](Seq.empty)

            // A stored empty list and a missing list are treated the same and both yield the
            // defaults.
            if (hist.isEmpty) VisorInternalConnectDescriptor.dflt else hist
        }
    }

    @impl def startNodesConfigHistory(cfgPath: String) {
        this.synchronized {
            // This stamps the entry with the current time, so it sorts as the most recently used.
            val cfg = new VisorInternalConnectDescriptor(cfgPath, System.currentTimeMillis())

            // This has the same move-to-front rule as connectConfigHistory: an existing entry with
            // the same path is dropped before the new one is prepended.
            val updated = Seq(cfg) ++ startNodesConfigHistory.filter(_.cfgPath != cfgPath)

            prefs.localnodes.configs = updated

            store()
        }
    }

    @impl def startNodesConfigHistory: Seq[VisorInternalConnectDescriptor] = {
        this.synchronized {
            // The defaults replace only a missing or unparsable field. A stored empty list is
            // returned as empty, unlike connectConfigHistory.
            prefs.as[Json].get.localnodes.configs.as[Seq[VisorInternalConnectDescriptor]]
                .getOrElse[Seq[VisorInternalConnectDescriptor]](VisorInternalConnectDescriptor.dflt)
        }
    }

    @impl def connectAddressHistory(hist: Seq[VisorServerAddress]) {
        this.synchronized {
            // The sequence is stored exactly as given. This method does no ordering or
            // de-duplication, so the caller must supply it sorted by lastUsed.
            prefs.connect.addresses = hist

            store()
        }
    }

    @impl def connectAddressHistory: Seq[VisorServerAddress] = {
        this.synchronized {
            val hist = prefs.as[Json].get.connect.addresses.as[Seq[VisorServerAddress]].getOrElse(Seq.empty)

            // Without this fallback, lastConnectionKind would fail on an empty history.
            if (hist.isEmpty) Seq(new VisorServerAddress("localhost")) else hist
        }
    }

    @impl def hdfsConnect(host: String, port: Int, user: String, dir: String, timeout: Int) {
        this.synchronized {
            // This replaces the whole hdfs object with the given values.
            prefs.hdfs = VisorHdfsPref(host, port, user, dir, timeout)

            store()
        }
    }

    @impl def hdfsConnect: VisorHdfsPref = {
        this.synchronized {
            // The default is localhost:9000, the current OS user, root folder and timeout 30.
            prefs.hdfs.as[VisorHdfsPref].getOrElse(VisorHdfsPref.dflt)
        }
    }

    @impl def fileManagerBuffer(sz: Int) {
        this.synchronized {
            prefs.filemanager.buffer = sz

            store()
        }
    }

    @impl def fileManagerBuffer: Int = {
        this.synchronized {
            // A missing value yields 256 kilobytes.
            prefs.filemanager.buffer.as[Int].getOrElse(256)
        }
    }

    @impl def fileManagerPathHistorySize(sz: Int) {
        prefs.filemanager.historySize = sz
    }
    @impl def fileManagerPathHistorySize: Int = {
        this.synchronized {
            // A missing value yields a history of 15 paths.
            prefs.filemanager.historySize.as[Int].getOrElse(15)
        }
    }
    @impl def queryMetadataUseFullyQualifiedName(useFullName: Boolean) {
        this.synchronized {
            prefs.query.useFullName = useFullName

            store()
        }
    }

    @impl def queryMetadataUseFullyQualifiedName: Boolean = {
        this.synchronized {
            // Short class names are used unless explicitly changed.
            prefs.query.useFullName.as[Boolean].getOrElse(false)
        }
    }

    @impl def connectionSslParameters(protocol: String, algorithm: String, storeType: String, keyStoreFilePath: String,
        trustStoreFilePath: String, trustStoreDisabled: Boolean, cipherSuites: String) {
        this.synchronized {
            // This replaces the whole ssl object. An empty cipherSuites string is stored as is.
            prefs.ssl = VisorSslPref(protocol, algorithm, storeType, keyStoreFilePath,
                trustStoreFilePath, trustStoreDisabled, cipherSuites)

            store()
        }
    }

    @impl def connectionSslParameters: VisorSslPref = {
        this.synchronized {
            // A missing or unreadable ssl object yields VisorSslPref.dflt.
            prefs.ssl.as[VisorSslPref].getOrElse(VisorSslPref.dflt)
        }
    }

    @impl def collectClients: Boolean = {
        this.synchronized {
            // Metrics from client nodes are not collected unless explicitly enabled.
            prefs.model.collectClients.as[Boolean].getOrElse(false)
        }
    }

    @impl def collectClients(collect: Boolean) {
        this.synchronized {
            prefs.model.collectClients = collect

            store()
        }
    }
}

/**
 * Singleton companion object.
 */
private[gui] object VisorPreferences {
    /** Default minimal size for popup elements. */
    val DEFAULT_MIN_SIZE = new Dimension(640, 480)

    /** Default logs font. */
    val DFLT_LOG_FONT = new Font("Monospaced", Font.PLAIN, 12)

    /** Default HDFS user. */
    val DFLT_HDFS_USER = System.getProperty("user.name")

    /** Default heat map values. */
    val DFLT_HEAT_MAPS = Map(
        CPU_LOAD → DFLT_RED_GREEN,
        GC_LOAD → DFLT_RED_GREEN,
        FREE_HEAP → DFLT_GREEN_RED,
        IGFS_FREE_SPACE → DFLT_GREEN_RED,
        CACHE_HITS → DFLT_RED_GREEN,
        CACHE_READS → DFLT_RED_GREEN,
        CACHE_COMMITS → DFLT_RED_GREEN,
        CACHE_DEVIATION_PARTS → DFLT_RED_GREEN,
        CACHE_DEVIATION_KEYS → DFLT_RED_GREEN,
        CACHE_COLLECT_METRICS → DFLT_RED_GREEN,
        IGFS_PROFILER_UNIFORMITY → DFLT_RED_GREEN,
        SECURE_CONNECTION_IDLE_TIMEOUT → DFLT_RED_GREEN
    )
}

/**
 * Log viewer preferences.
 *
 * @param displayBufSz Log viewer display buffer size.
 * @param networkBufSz Log viewer network buffer size.
 * @param fontName Log viewer font name.
 * @param fontSize Log viewer font size.
 */
case class VisorLogViewerPref(
    displayBufSz: Int,
    networkBufSz: Int,
    fontName: String,
    fontSize: Int
) {
    /** Plain font built from the configured name and size. */
    lazy val font = new Font(fontName, Font.PLAIN, fontSize);
}

/**
 * Companion object with default values.
 */
object VisorLogViewerPref {
    /**
     * Default log viewer preferences.
     */
    lazy val dflt = {
        import org.renvano.visor.gui.pref.VisorPreferences._

        // The display buffer is 5000, the network buffer is 320, and the font is the default
        // Monospaced at size 12.
        VisorLogViewerPref(5000, 320, DFLT_LOG_FONT.getName, DFLT_LOG_FONT.getSize)
    }
}

/**
 * Start remote node preferences.
 */
case class VisorStartRemoteNodePref(
    specPath: String,
    scriptPath: String,
    cfgPath: String,
    ggPath: String,
    host: String,
    port: Int,
    userName: String,
    privateKeyPath: String,
    nodesCnt: Int,
    stop: Boolean,
    maxConnections: Int,
    connectionTimeout: Int
)

/**
 * Companion object with default values.
 */
object VisorStartRemoteNodePref {
    /**
     * Default start remote node preferences.
     */
    lazy val dflt = VisorStartRemoteNodePref("", "", "", "", "", 22, System.getProperty("user.name"), "", 1, false, 5, 2)
}

/**
 * Start local node preferences.
 */
case class VisorStartLocalNodePref(
    nodesCnt: Int,
    quite: Boolean
)

/**
 * Companion object with default values.
 */
object VisorStartLocalNodePref {
    /**
     * Default start local node preferences.
     */
    lazy val dflt = VisorStartLocalNodePref(1, true)
}
 
/**
 * Telemetry Email notification preferences.
 *
 * @param enabled Enabled flag.
 * @param smtpHost SMTP server host.
 * @param smtpPort SMTP server port.
 * @param account Sender account.
 * @param password Sender email password.
 * @param ssl SSL flag.
 * @param emails Recipients.
 */
case class VisorTelemetryNotificationPref(
    enabled: Boolean,
    smtpHost: String,
    smtpPort: Int,
    account: String,
    password: String,
    ssl: Boolean,
    emails: String
)

/**
 * Companion object with default values.
 */
object VisorTelemetryNotificationPref {
    /**
     * Default telemetry Email notification configuration.
     */
    lazy val dflt = VisorTelemetryNotificationPref(false, "smtp.example.com", 465, "", "", true, "")
}

/**
 * Telemetry script preferences.
 *
 * @param enabled Enabled flag.
 * @param workFolder Working folder.
 * @param scriptFile Script file path.
 */
case class VisorTelemetryScriptPref(
    enabled: Boolean,
    workFolder: String,
    scriptFile: String
)

/**
 * Companion object with default values.
 */
object VisorTelemetryScriptPref {
    /**
     * Default telemetry script configuration.
     */
    lazy val dflt = VisorTelemetryScriptPref(false, "", "")
}

/**
 * HDFS connection preferences.
 *
 * @param host HDFS host.
 * @param port HDFS port.
 * @param user HDFS user.
 * @param folder Folder.
 * @param timeout Timeout.
 */
case class VisorHdfsPref(
    host: String,
    port: Int,
    user: String,
    folder: String,
    timeout: Int
)

/**
 * Companion object with default values.
 */
object VisorHdfsPref {
    /**
     * Default HDFS connection parameters.
     */
    lazy val dflt = VisorHdfsPref("localhost", 9000, VisorPreferences.DFLT_HDFS_USER, "/", 30)
}

/**
 * SSL connection parameters.
 *
 * @param protocol SSL protocol
 * @param algorithm Key manager factory algorithm
 * @param storeType Key store type
 * @param keyStoreFilePath Path to key store file
 * @param trustStoreFilePath Path to trust store file
 * @param trustStoreDisabled Whether or not to disable trust store
 * @param cipherSuites Comma-separated list of cipher suites
 */
case class VisorSslPref(
    protocol: String,
    algorithm: String,
    storeType: String,
    keyStoreFilePath: String,
    trustStoreFilePath: String,
    trustStoreDisabled: Boolean,
    cipherSuites: String
)

/**
 * Companion object with default values.
 */
object VisorSslPref {
    /**
     * The defaults are TLS with the SunX509 key manager and a JKS store, empty key and trust store
     * paths, the trust store not disabled, and no cipher suites listed.
     */
    lazy val dflt = VisorSslPref("TLS", "SunX509", "JKS", "", "", false, "")
}
