/*
 * Builds an XML text area with template auto-completion for elements such as bean, property,
 * entry, list, map and set. Each apply call fills a fresh completion provider with templates,
 * creates a VisorSyntaxTextArea in the text/xml style, then installs an AutoCompletion bound to
 * that provider. No completion state is shared between editors, and the provider must be fully
 * filled before it is handed to AutoCompletion.
 */
package org.renvano.visor.gui.common.syntax

import org.fife.ui.autocomplete.{DefaultCompletionProvider, TemplateCompletion, AutoCompletion}
import org.renvano.grid.util.GridUtils

object VisorXmlConfigSyntaxTextArea {
    /**
     * Constructs JTextArea with syntax.
     */
    def apply() = {
        // A new provider per call. Several templates share one input text, for example three under
        // "list", and are told apart only by their description strings.
        val provider = new DefaultCompletionProvider

        def addCompletion(inputText: String, definition: String, template: String) {
            provider.addCompletion(new TemplateCompletion(provider, inputText, definition, template))
        }

        // Line breaks inside templates come from GridUtils.nl() rather than a literal newline, so
        // inserted text uses that separator.
        val NL = GridUtils.nl()

        // In each template, ${...} names a parameter the user fills in, and ${cursor} marks where
        // the caret lands once the parameters are done.
        addCompletion("bean", "bean - Bean node with class attribute",
            "<bean class=\"${class}\">" + NL + "\t${cursor}" + NL + "</bean>")

        addCompletion("bean", "bean - Bean node with id and class attributes",
            "<bean id=\"${id}\" class=\"${class}\">" + NL + "\t${cursor}" + NL + "</bean>")

        addCompletion("description", "description - Description node",
            "<description>" + NL + "\t${cursor}" + NL + "</description>")

        addCompletion("entry", "entry - Entry node with key and value attributes",
            "<entry key=\"${key}\" value=\"${value}\"/>")

        addCompletion("import", "import - Import node with resource attribute",
            "<import resource=\"${resource}\"/>")

        addCompletion("list", "list - List node",
            "<list>" + NL + "\t${cursor}" + NL + "</list>")

        addCompletion("list", "list - List node with id attribute",
            "<list id=\"${id}\">" + NL + "\t${cursor}" + NL + "</list>")

        addCompletion("list", "list - List node with id and list-class attributes",
            "<list id=\"${id}\" list-class=\"${class}\">" + NL + "\t${cursor}" + NL + "</list>")

        addCompletion("map", "map - Map node",
            "<map>" + NL + "\t${cursor}" + NL + "</map>")

        addCompletion("map", "map - Map node with id attribute",
            "<map id=\"${id}\">" + NL + "\t${cursor}" + NL + "</map>")

        addCompletion("map", "map - Map node with id and map-class attributes",
            "<map id=\"${id}\" map-class=\"${class}\">" + NL + "\t${cursor}" + NL + "</map>")

        addCompletion("properties", "properties - Properties node with id and location attributes",
            "<properties id=\"${id}\" location=\"${location}\"/>")

        addCompletion("property", "property - Property node with name attribute",
            "<property name=\"${name}\">" + NL + "\t${cursor}" + NL + "</property>")

        addCompletion("property", "property - Property node with name and value attributes",
            "<property name=\"${name}\" value=\"${value}\"/>")

        addCompletion("set", "set - Set node",
            "<set>" + NL + "\t${cursor}" + NL + "</set>")

        addCompletion("set", "set - Set node with id attribute",
            "<set id=\"${id}\">" + NL + "\t${cursor}" + NL + "</set>")

        addCompletion("set", "set - Set node with id and set-class attributes",
            "<set id=\"${id}\" set-class=\"${class}\">" + NL + "\t${cursor}" + NL + "</set>")

        addCompletion("value", "value - Value node",
            "<value>${cursor}</value>")

        val res = new VisorSyntaxTextArea("text/xml")

        val ac = new AutoCompletion(provider)

        // Parameter assistance lets the user step through the ${...} fields of an inserted
        // template instead of receiving it as plain text.
        ac.setParameterAssistanceEnabled(true)

        // Installing binds completion to this text area. The area was built with no caller
        // actions, so its popup menu holds only the standard text actions.
        ac.install(res)

        res
    }
}
