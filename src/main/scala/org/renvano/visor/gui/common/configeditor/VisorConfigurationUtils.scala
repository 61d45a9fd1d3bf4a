package org.renvano.visor.gui.common.configeditor

import com.jidesoft.grid._
import org.apache.ignite.configuration.{CacheConfiguration, NearCacheConfiguration}
import org.apache.ignite.spi.IgniteSpi
import java.util.Collection
import scala.collection.JavaConversions._

object VisorConfigurationUtils {
    /**
     *
     * @param cls Class to check.
     * @return `True` if given class is specific to RenvaNo or Ignite.
     */
    def isGGClass(cls: Class[_]): Boolean = {
        (cls.getCanonicalName.startsWith("org.renvano") || cls.getCanonicalName.startsWith("org.apache.ignite")) &&
            cls.getCanonicalName.indexOf("[]") < 0
    }

    def isCacheClass(cls: Class[_]): Boolean = {
        cls.getCanonicalName.startsWith("javax.cache") && cls.getCanonicalName.indexOf("[]") < 0
    }

    /**
     *
     * @param cls Class to check.
     * @return `True` if given class is Ignite SPI.
     */
    def isSpiClass(cls: Class[_]): Boolean = {
        cls.getInterfaces.contains(classOf[IgniteSpi])
    }

    /**
     *
     * @param cls Class to check.
     * @return `True` if this class represents array of GG objects.
     */
    def isArrayGGClass(cls: Class[_]): Boolean = {
        cls.isArray && isGGClass(cls.getComponentType)
    }

    def isCollection(cls: Class[_]) = {
        cls == classOf[Collection[_]] || cls.getInterfaces.contains(classOf[Collection[_]])
    }

    private[this] val exclude: Map[Class[_], Seq[String]] = Map(
        classOf[CacheConfiguration[_, _]] -> Seq(
            "cacheLoaderFactory",
            "cacheStoreFactory",
            "cacheWriterFactory",
            "expiryPolicyFactory",
            "types"),
        classOf[NearCacheConfiguration[_, _]] -> Seq(
            "cacheLoaderFactory",
            "cacheStoreFactory",
            "cacheWriterFactory",
            "expiryPolicyFactory",
            "types")
    )

    def toSpringBean(value: AnyRef, idOpt: Option[String] = None, include: Map[Class[_], Seq[String]] = Map.empty): String = {
        val xml = toXMLConfiguration(value, idOpt, include)

        // Beautifier.
        val prettyPrinter = new scala.xml.PrettyPrinter(120, 4)

        prettyPrinter.format(xml)
    }

    def wrapWithBeanDefinition(xml: scala.xml.Elem): scala.xml.Elem = {
        scala.xml.Elem(null, "beans",
            new scala.xml.PrefixedAttribute("xsi", "schemaLocation",
                "http://www.springframework.org/schema/beans\n                               http://www.springframework.org/schema/beans/spring-beans-2.5.xsd",
                scala.xml.Null),
            scala.xml.NamespaceBinding("xsi", "http://www.w3.org/2001/XMLSchema-instance",
                scala.xml.NamespaceBinding(null, "http://www.springframework.org/schema/beans", scala.xml.TopScope)),
            false,
            scala.xml.Text("\n            "), xml, scala.xml.Text("\n        "))
    }

    def toXMLConfiguration(value: AnyRef, idOpt: Option[String] = None, include: Map[Class[_], Seq[String]]): scala.xml.Node = {
        assert(value != null)

        val cls = value.getClass

        <bean class={cls.getName} id={idOpt.map(scala.xml.Text(_))}>
            {propertiesToXml(value, include)}
        </bean>
    }

    private[this] def propertiesToXml(value: AnyRef, include: Map[Class[_], Seq[String]]): Seq[Any] = {
        val introCur = new VisorBeanIntrospector(value.getClass, value)
        val props = introCur.propertiesList

        props.map((p: Property) => (p, p.getType)).
            filter {
            case (p, propType) =>

                val cls = value.getClass

                val includes = include.getOrElse(cls, Seq.empty)
                val excludes = exclude.getOrElse(cls, Seq.empty)

                // By default, include all properties or included by user.
                !excludes.contains(p.getName) && (!include.contains(cls) || includes.contains(p.getName))
        }.map {
            case (p, propType: Class[_]) if p.getValue != null && !propType.isEnum && (isGGClass(propType) || isCacheClass(propType)) =>
                    <property name={p.getName}>
                        {toXMLConfiguration(p.getValue, include=include)}
                    </property>
            case (p, propType: Class[_]) if p.getValue != null && isArrayGGClass(propType) =>
                    <property name={p.getName}>
                        <list>
                            {p.getValue.asInstanceOf[Array[Object]].map(p => toXMLConfiguration(p, include=include))}
                        </list>
                    </property>
            case (p, propType: Class[_]) if p.getValue != null && isCollection(propType) =>
                    <property name={p.getName}>
                        <list>
                            {p.getValue.asInstanceOf[Collection[_]].map(p =>
                        <value>
                            {p.toString}
                        </value>)}
                        </list>
                    </property>
            case (p, propType: Class[_]) if p.getValue == null =>
                    <property name={p.getName}><null/></property>
            case (p, propType: Class[_]) =>
                <property name={p.getName} value={p.getValue.toString}/>
        }
    }
}
