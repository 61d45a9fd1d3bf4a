/*
 * Creates plugin extension objects for the plugin framework by calling the class's constructor
 * that takes a plugin model, passing a new model built from the class name.
 */
package org.renvano.visor.gui.plugin

import ro.fortsoft.pf4j.ExtensionFactory

import org.renvano.visor.gui.log.VisorLogger

/**
 * Extension factory.
 *
 * Note: extension should have constructor with [[org.apache.ignite.visor.plugin.VisorPluginModel]] parameter.
 */
class VisorPluginExtensionFactory extends ExtensionFactory {
    override def create(extensionClass: Class[_]): Object = {
        try {
            val constructor = extensionClass.getConstructor(classOf[org.apache.ignite.visor.plugin.VisorPluginModel])

            constructor.newInstance(new VisorPluginModelImpl(extensionClass.getName)).asInstanceOf[Object]
        }
        catch {
            // Any failure, such as a missing constructor or one that throws, is logged, and null
            // is returned instead of rethrowing.
            case e: Throwable ⇒
                VisorLogger.omg(s"Failed to create plugin extension point: ${extensionClass.getName}", e)
                null
        }
    }
}
