package org.renvano.visor.gui.common.configeditor

import com.jidesoft.grid.Property
import java.lang.reflect.Method
import scala.collection._
import org.apache.ignite.internal.util.scala.impl

/**
  * Introspects given class and instance and creates properties for editing.
  */
class VisorBeanIntrospector(cls: Class[_], obj: AnyRef) {
    /** Map of introspected properties. */
    private[this] val props = mutable.Map(
        cls.getMethods
            .filter(_.getName.startsWith("set"))
            .map(m => {
            // The map key is the full setter name, such as "setCacheName", not the displayed
            // "cacheName". Overloaded setters share a key, so only the last one stays.
            val name = m.getName

            val prop: Property = new VisorBaseProperty(cls, obj, m)

            // This throws for a "set*" method that takes no parameters.
            prop.setType(m.getParameterTypes.head)
            prop.setCategory("Configuration")
            prop.setEditable(true)
            // "setCacheName" becomes "cacheName". A method named just "set" throws here.
            prop.setName(m.getName.substring(3, 4).toLowerCase + m.getName.substring(4))

            (name, prop)
        }): _*
    )

    /**
      * @return List of properties.
      */
    def propertiesList: Seq[Property] = {
        props.values.toSeq.sortBy(p => (p.getCategory, p.getName))
    }

    /**
      * Removes property from properties list.
      *
      * @param name Property name to remove.
      */
    def removeProperty(name: String) {
        // The name must be the setter name used as the key. Unknown names are ignored.
        props -= name
    }
}

/**
  * Base property support.
  *
  * @param cls Class.
  * @param obj Object that corresponds to the class.
  * @param m Method.
  */
private class VisorBaseProperty(
    cls: Class[_],
    obj: AnyRef,
    m: Method
) extends Property {
    private var value: Option[Any] = None

    @impl def setValue(value: Any) {
        this.value = Some(value)
    }

    @impl def getValue() =
        // Until setValue is called, the value is read through the matching getter. It is null when
        // no getter exists.
        value.getOrElse(VisorBeanIntrospector.getAcceptorMethod(cls, m.getName.substring(3)).map(_.invoke(obj)).orNull).asInstanceOf[AnyRef]
}

/**
  * Companion object.
  */
object VisorBeanIntrospector {
    /** Try to find getter of given property with `get` or `is` prefix. */
    private[configeditor] def getAcceptorMethod(cls: Class[_], propName: String): Option[Method] =
        // The "get" prefix is tried before "is".
        Option(try {
            cls.getMethod("get" + propName)
        }
        catch {
            case ignored: NoSuchMethodException =>
                try {
                    cls.getMethod("is" + propName)
                }
                catch {
                    case ignored: NoSuchMethodException => null
                }
        })
}
