package org.renvano.visor.gui.common.syntax

import java.awt.event.{ActionEvent, ActionListener, KeyAdapter, KeyEvent}

import javax.swing.{JComponent, KeyStroke, Timer}
import javax.swing.border.Border
import javax.swing.event.CaretEvent
import javax.swing.text.JTextComponent

import org.fife.ui.autocomplete.{AutoCompletion, BasicCompletion, DefaultCompletionProvider, TemplateCompletion}
import org.fife.ui.rsyntaxtextarea.{AbstractTokenMakerFactory, RSyntaxTextArea, SyntaxConstants, TokenMakerFactory}
import org.fife.ui.rtextarea.{RTextScrollPane, SearchContext, SearchEngine}
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorGuiUtils => Utils}
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorUserHistory

/**
 * Visor GUI text area with syntax highlighting.
 *
 * @param syntax Syntax style constant from [[org.fife.ui.rsyntaxtextarea.SyntaxConstants]].
 * @param acts Additional actions for popup menu, if empty - no additional actions will be added.
 * @param prefName Name of preferences properties.
 */
class VisorSyntaxTextArea(
    syntax: String,
    val prefName: String,
    acts: Seq[VisorAction] = Seq.empty) extends RSyntaxTextArea() with VisorPopupMenuEnabled {
    // Basic settings.
    setSyntaxEditingStyle(syntax)
    setAntiAliasingEnabled(true)
    setTabSize(4)
    setPopupMenu(null)

    /** Actions for search and replace. */
    private[this] var findActions = Seq.empty[VisorAction]

    /** Updates find actions and rebuilds popup menu. */
    private[syntax] def updateFindActions(acts: Seq[VisorAction]) {
        findActions = acts

        addPopup()
    }

    addPopup()

    customizeStyle()

    /**
     * Actions for popup menu.
     */
    override def popupActions: Seq[VisorAction] = {
        findActions ++ (if (acts.nonEmpty) acts ++ Seq(null) else Seq.empty) ++
            Seq(VisorSyntaxTextArea.undoAction(this), VisorSyntaxTextArea.redoAction(this)) ++
            Seq(null) ++ Utils.standardTextComponentActions(this)
    }

    /**
     * Sets text in this text component.
     *
     * @param t Text to set.
     */
    override def setText(t: String) {
        // Call to super is necessary to preserve "undo" functionality.
        super.setText(t)

        discardAllEdits()
    }

    /**
     * Modify color style for text area.
     */
    private[this] def customizeStyle() {
        // Default syntax scheme.
        val scheme = getSyntaxScheme

        setMarkAllHighlightColor(VisorTheme.SEARCH_BG_COLOR)

        setSelectionColor(VisorTheme.DEFAULT_SELECTION_BG_COLOR)
        setUseSelectedTextColor(true)
        setSelectedTextColor(VisorTheme.DEFAULT_SELECTION_FG_COLOR)
    }
}

/**
 * Companion object for Visor syntax highlighting text area.
 */
object VisorSyntaxTextArea extends Serializable {
    /**
     * @param comp Parent component.
     * @return Action that handle undo operation.
     */
    def undoAction(comp: RSyntaxTextArea) = {
        new VisorTextAction(
            comp,
            "Undo",
            <html><b>Undo</b> Last Text Modifications</html>,
            "undo",
            KeyStroke.getKeyStroke('Z', Utils.CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => {
                comp.undoLastAction()
            }) {
            @impl override def active = comp.isEditable && comp.asInstanceOf[RSyntaxTextArea].canUndo
        }
    }

    /**
     * @param comp Parent component.
     * @return Action that handle redo operation.
     */
    def redoAction(comp: RSyntaxTextArea) = {
        new VisorTextAction(
            comp,
            "Redo",
            <html><b>Redo</b> Last Undone Text Modifications</html>,
            "redo",
            KeyStroke.getKeyStroke('Y', Utils.CMD_CTRL_DOWN_MASK),
            body = (e: ActionEvent) => {
                comp.redoLastAction()
            }) {
            @impl override def active = comp.isEditable && comp.asInstanceOf[RSyntaxTextArea].canRedo
        }
    }
}

/**
 * Utility factory methods for creating Visor syntax text areas for XML config.
 */
object VisorXmlConfigSyntaxTextArea {
    /**
     * Creates XML syntax text area with auto-completion.
     *
     * @return Syntax text area with auto-completion.
     */
    def apply(): VisorSyntaxTextArea = {
        /*
         * Helper method to add completion to provider.
         *
         * @param inputText Input text.
         * @param definition Completion definition.
         * @param template Completion template.
         * @param provider Completion provider.
         */
        def addCompletion(
            inputText: String,
            definition: String,
            template: String,
            provider: DefaultCompletionProvider) {
            provider.addCompletion(new TemplateCompletion(provider, inputText, definition, template))
        }

        val provider = new DefaultCompletionProvider()

        val NL = GridUtils.nl()

        // Standard Spring XML markup.
        addCompletion(
            "bean",
            "bean - Bean node with class attribute",
            s"""<bean class="$${class}">$NL\t$${cursor}$NL</bean>""",
            provider)

        addCompletion(
            "bean",
            "bean - Bean node with id and class attributes",
            s"""<bean id="$${id}" class="$${class}">$NL\t$${cursor}$NL</bean>""",
            provider)

        addCompletion(
            "description",
            "description - Description node",
            s"""<description>$NL\t$${cursor}$NL</description>""",
            provider)

        addCompletion(
            "entry",
            "entry - Entry node with key and value attributes",
            """<entry key="${key}" value="${value}"/>""",
            provider)

        addCompletion(
            "import",
            "import - Import node with resource attribute",
            """<import resource="${resource}"/>""",
            provider)

        addCompletion(
            "list",
            "list - List node",
            s"""<list>$NL\t$${cursor}$NL</list>""",
            provider)

        addCompletion(
            "list",
            "list - List node with id attribute",
            s"""<list id="$${id}">$NL\t$${cursor}$NL</list>""",
            provider)

        addCompletion(
            "list",
            "list - List node with id and list-class attributes",
            s"""<list id="$${id}" list-class="$${class}">$NL\t$${cursor}$NL</list>""",
            provider)

        addCompletion(
            "map",
            "map - Map node",
            s"""<map>$NL\t$${cursor}$NL</map>""",
            provider)

        addCompletion(
            "map",
            "map - Map node with id attribute",
            s"""<map id="$${id}">$NL\t$${cursor}$NL</map>""",
            provider)

        addCompletion(
            "map",
            "map - Map node with id and map-class attributes",
            s"""<map id="$${id}" map-class="$${class}">$NL\t$${cursor}$NL</map>""",
            provider)

        addCompletion(
            "properties",
            "properties - Properties node with id and location attributes",
            """<properties id="${id}" location="${location}"/>""",
            provider)

        addCompletion(
            "property",
            "property - Property node with name attribute",
            s"""<property name="$${name}">$NL\t$${cursor}$NL</property>""",
            provider)

        addCompletion(
            "property",
            "property - Property node with name and value attributes",
            """<property name="${name}" value="${value}"/>""",
            provider)

        addCompletion(
            "set",
            "set - Set node",
            s"""<set>$NL\t$${cursor}$NL</set>""",
            provider)

        addCompletion(
            "set",
            "set - Set node with id attribute",
            s"""<set id="$${id}">$NL\t$${cursor}$NL</set>""",
            provider)

        addCompletion(
            "set",
            "set - Set node with id and set-class attributes",
            s"""<set id="$${id}" set-class="$${class}">$NL\t$${cursor}$NL</set>""",
            provider)

        addCompletion(
            "value",
            "value - Value node",
            """<value>${cursor}</value>""",
            provider)

        val res = new VisorSyntaxTextArea(SyntaxConstants.SYNTAX_STYLE_XML, "xml")

        val ac = new AutoCompletion(provider)

        ac.setParameterAssistanceEnabled(true)

        ac.install(res)

        res
    }
}

/**
 * Utility factory methods for creating Visor syntax text areas for SQL.
 */
object VisorSqlSyntaxTextArea {
    {
        val atmf = TokenMakerFactory.getDefaultInstance.asInstanceOf[AbstractTokenMakerFactory]

        atmf.putMapping("text/sqlH2", "fife.ui.rsyntaxtextarea.VisorSqlH2TokenMaker")
    }

    /**
     * Creates SQL text area with auto-completion.
     *
     * @param acts Additional actions for popup menu.
     * @return Syntax text area with auto-completion.
     */
    def apply(acts: Seq[VisorAction] = Seq.empty): VisorSyntaxTextArea = {
        /*
         * Helper method to add completion to provider.
         *
         * @param item Completion item.
         * @param provider Completion provider.
         */
        def addCompletion(item: String, provider: DefaultCompletionProvider) {
            provider.addCompletion(new BasicCompletion(provider, item))
        }

        val provider = new DefaultCompletionProvider()

        /* H2 SQL keywords and functions. */

        addCompletion("ABS", provider)
        addCompletion("ACOS", provider)
        addCompletion("AND", provider)
        addCompletion("ANY", provider)
        addCompletion("ARRAY", provider)
        addCompletion("AS", provider)
        addCompletion("ASC", provider)
        addCompletion("ASIN", provider)
        addCompletion("ATAN", provider)
        addCompletion("ATAN2", provider)
        addCompletion("AVG", provider)
        addCompletion("BETWEEN", provider)
        addCompletion("BIGINT", provider)
        addCompletion("BINARY", provider)
        addCompletion("BIT", provider)
        addCompletion("BITAND", provider)
        addCompletion("BITOR", provider)
        addCompletion("BITXOR", provider)
        addCompletion("BLOB", provider)
        addCompletion("BOOL", provider)
        addCompletion("BOOLEAN", provider)
        addCompletion("BOOL_AND", provider)
        addCompletion("BOOL_OR", provider)
        addCompletion("BY", provider)
        addCompletion("BYTEA", provider)
        addCompletion("CASE", provider)
        addCompletion("CAST", provider)
        addCompletion("CAST", provider)
        addCompletion("CEILING", provider)
        addCompletion("CHAR", provider)
        addCompletion("CHARACTER", provider)
        addCompletion("CLOB", provider)
        addCompletion("COMPRESS", provider)
        addCompletion("COS", provider)
        addCompletion("COSH", provider)
        addCompletion("COT", provider)
        addCompletion("COUNT", provider)
        addCompletion("CROSS", provider)
        addCompletion("DATE", provider)
        addCompletion("DATETIME", provider)
        addCompletion("DEC", provider)
        addCompletion("DECIMAL", provider)
        addCompletion("DECRYPT", provider)
        addCompletion("DEGREES", provider)
        addCompletion("DESC", provider)
        addCompletion("DISTINCT", provider)
        addCompletion("DOUBLE", provider)
        addCompletion("ELSE", provider)
        addCompletion("ENCRYPT", provider)
        addCompletion("END", provider)
        addCompletion("ESCAPE", provider)
        addCompletion("EXCEPT", provider)
        addCompletion("EXISTS", provider)
        addCompletion("EXP", provider)
        addCompletion("EXPAND", provider)
        addCompletion("FIRST", provider)
        addCompletion("FLOAT", provider)
        addCompletion("FLOAT4", provider)
        addCompletion("FLOAT8", provider)
        addCompletion("FLOOR", provider)
        addCompletion("FOR", provider)
        addCompletion("FROM", provider)
        addCompletion("GEOMETRY", provider)
        addCompletion("GROUP", provider)
        addCompletion("GROUP_CONCAT", provider)
        addCompletion("HASH", provider)
        addCompletion("HAVING", provider)
        addCompletion("IDENTITY", provider)
        addCompletion("IMAGE", provider)
        addCompletion("INTERSECT", provider)
        addCompletion("IN", provider)
        addCompletion("INNER", provider)
        addCompletion("INT", provider)
        addCompletion("INT2", provider)
        addCompletion("INT4", provider)
        addCompletion("INT8", provider)
        addCompletion("INTEGER", provider)
        addCompletion("IS", provider)
        addCompletion("JOIN", provider)
        addCompletion("LAST", provider)
        addCompletion("LEFT", provider)
        addCompletion("LIKE", provider)
        addCompletion("LIMIT", provider)
        addCompletion("LOG", provider)
        addCompletion("LOG10", provider)
        addCompletion("LONGBLOB", provider)
        addCompletion("LONGTEXT", provider)
        addCompletion("LONGVARBINARY", provider)
        addCompletion("LONGVARCHAR", provider)
        addCompletion("LN", provider)
        addCompletion("MAX", provider)
        addCompletion("MIN", provider)
        addCompletion("MINUS", provider)
        addCompletion("MEDIUMBLOB", provider)
        addCompletion("MEDIUMINT", provider)
        addCompletion("MEDIUMTEXT", provider)
        addCompletion("MOD", provider)
        addCompletion("NATURAL", provider)
        addCompletion("NCLOB", provider)
        addCompletion("NEXT", provider)
        addCompletion("NOT", provider)
        addCompletion("NTEXT", provider)
        addCompletion("NULL", provider)
        addCompletion("NULLS", provider)
        addCompletion("NUMBER", provider)
        addCompletion("NUMERIC", provider)
        addCompletion("NVARCHAR", provider)
        addCompletion("NVARCHAR2", provider)
        addCompletion("OFFSET", provider)
        addCompletion("OID", provider)
        addCompletion("ON", provider)
        addCompletion("OR", provider)
        addCompletion("ORDER", provider)
        addCompletion("OTHER", provider)
        addCompletion("OUTER", provider)
        addCompletion("PI", provider)
        addCompletion("POWER", provider)
        addCompletion("PRECISION", provider)
        addCompletion("RADIANS", provider)
        addCompletion("RAND", provider)
        addCompletion("RANDOM", provider)
        addCompletion("RANDOM_UUID", provider)
        addCompletion("ROUND", provider)
        addCompletion("ROUNDMAGIC", provider)
        addCompletion("RAW", provider)
        addCompletion("REAL", provider)
        addCompletion("REGEXP", provider)
        addCompletion("RIGHT", provider)
        addCompletion("SAMPLE_SIZE", provider)
        addCompletion("SECURE_RAND", provider)
        addCompletion("SELECT", provider)
        addCompletion("SELECTIVITY", provider)
        addCompletion("SEPARATOR", provider)
        addCompletion("SIGNED", provider)
        addCompletion("SIGN", provider)
        addCompletion("SIN", provider)
        addCompletion("SINH", provider)
        addCompletion("SMALLDATETIME", provider)
        addCompletion("SMALLINT", provider)
        addCompletion("SOME", provider)
        addCompletion("STDDEV_POP", provider)
        addCompletion("STDDEV_SAMP", provider)
        addCompletion("SUM", provider)
        addCompletion("SQRT", provider)
        addCompletion("THEN", provider)
        addCompletion("TAN", provider)
        addCompletion("TANH", provider)
        addCompletion("TOP", provider)
        addCompletion("TEXT", provider)
        addCompletion("TIME", provider)
        addCompletion("TIMESTAMP", provider)
        addCompletion("TINYBLOB", provider)
        addCompletion("TINYINT", provider)
        addCompletion("TINYTEXT", provider)
        addCompletion("TRUNC", provider)
        addCompletion("TRUNCATE", provider)
        addCompletion("UNION", provider)
        addCompletion("UUID", provider)
        addCompletion("VALUE", provider)
        addCompletion("VARBINARY", provider)
        addCompletion("VARCHAR", provider)
        addCompletion("VARCHAR2", provider)
        addCompletion("VARCHAR_CASESENSITIVE", provider)
        addCompletion("VARCHAR_IGNORECASE", provider)
        addCompletion("VAR_POP", provider)
        addCompletion("VAR_SAMP", provider)
        addCompletion("WHEN", provider)
        addCompletion("WHERE", provider)
        addCompletion("YEAR", provider)
        addCompletion("ZERO", provider)
        addCompletion("ASCII", provider)
        addCompletion("BIT_LENGTH", provider)
        addCompletion("LENGTH", provider)
        addCompletion("CHAR_LENGTH", provider)
        addCompletion("CHARACTER_LENGTH", provider)
        addCompletion("OCTET_LENGTH", provider)
        addCompletion("CHR", provider)
        addCompletion("CONCAT", provider)
        addCompletion("CONCAT_WS", provider)
        addCompletion("DIFFERENCE", provider)
        addCompletion("HEXTORAW", provider)
        addCompletion("RAWTOHEX", provider)
        addCompletion("INSTR", provider)
        addCompletion("INSERT", provider)
        addCompletion("LOWER", provider)
        addCompletion("LCASE", provider)
        addCompletion("UPPER", provider)
        addCompletion("UCASE", provider)
        addCompletion("LOCATE", provider)
        addCompletion("POSITION", provider)
        addCompletion("LPAD", provider)
        addCompletion("RPAD", provider)
        addCompletion("LTRIM", provider)
        addCompletion("RTRIM", provider)
        addCompletion("TRIM", provider)
        addCompletion("LEADING", provider)
        addCompletion("TRAILING", provider)
        addCompletion("BOTH", provider)
        addCompletion("REGEXP_REPLACE", provider)
        addCompletion("REPEAT", provider)
        addCompletion("REPLACE", provider)
        addCompletion("SOUNDEX", provider)
        addCompletion("SPACE", provider)
        addCompletion("STRINGDECODE", provider)
        addCompletion("STRINGENCODE", provider)
        addCompletion("STRINGTOUTF8", provider)
        addCompletion("SUBSTRING", provider)
        addCompletion("SUBSTR", provider)
        addCompletion("UTF8TOSTRING", provider)
        addCompletion("XMLATTR", provider)
        addCompletion("XMLNODE", provider)
        addCompletion("XMLCOMMENT", provider)
        addCompletion("XMLCDATA", provider)
        addCompletion("XMLSTARTDOC", provider)
        addCompletion("XMLTEXT", provider)
        addCompletion("CURRENT_DATE", provider)
        addCompletion("CURDATE", provider)
        addCompletion("SYSDATE", provider)
        addCompletion("TODAY", provider)
        addCompletion("CURRENT_TIME", provider)
        addCompletion("CURTIME", provider)
        addCompletion("CURRENT_TIMESTAMP", provider)
        addCompletion("NOW", provider)
        addCompletion("DATEADD", provider)
        addCompletion("TIMESTAMPADD", provider)
        addCompletion("DATEDIFF", provider)
        addCompletion("TIMESTAMPDIFF", provider)
        addCompletion("DAYNAME", provider)
        addCompletion("DAY_OF_MONTH", provider)
        addCompletion("DAY_OF_WEEK", provider)
        addCompletion("EXTRACT", provider)
        addCompletion("YY", provider)
        addCompletion("MONTH", provider)
        addCompletion("MM", provider)
        addCompletion("WEEK", provider)
        addCompletion("DAY", provider)
        addCompletion("DD", provider)
        addCompletion("DAY_OF_YEAR", provider)
        addCompletion("DOY", provider)
        addCompletion("HOUR", provider)
        addCompletion("HH", provider)
        addCompletion("MINUTE", provider)
        addCompletion("MI", provider)
        addCompletion("SECOND", provider)
        addCompletion("SS", provider)
        addCompletion("MILLISECOND", provider)
        addCompletion("MS", provider)
        addCompletion("FORMATDATETIME", provider)
        addCompletion("MONTHNAME", provider)
        addCompletion("PARSEDATETIME", provider)
        addCompletion("QUARTER", provider)
        addCompletion("BACKUP", provider)
        addCompletion("CALL", provider)
        addCompletion("EXPLAIN", provider)
        addCompletion("MERGE", provider)
        addCompletion("RUNSCRIPT", provider)
        addCompletion("SCRIPT", provider)
        addCompletion("SHOW", provider)
        addCompletion("LINKED", provider)
        addCompletion("AGGREGATE", provider)
        addCompletion("ALIAS", provider)
        addCompletion("ADMIN", provider)
        addCompletion("ANALYZE", provider)
        addCompletion("OBJECTS", provider)
        addCompletion("CONSTANT", provider)
        addCompletion("DOMAIN", provider)
        addCompletion("VIEW", provider)
        addCompletion("RENAME", provider)
        addCompletion("SEQUENCE", provider)
        addCompletion("TRIGGER", provider)
        addCompletion("SEQUENCE", provider)
        addCompletion("ROLE", provider)
        addCompletion("CHECKPOINT", provider)
        addCompletion("SYNC", provider)
        addCompletion("COMMIT", provider)
        addCompletion("TRANSACTION", provider)
        addCompletion("GRANT", provider)
        addCompletion("HELP", provider)
        addCompletion("PREPARE", provider)
        addCompletion("REVOKE", provider)
        addCompletion("ROLLBACK", provider)
        addCompletion("TRANSACTION", provider)
        addCompletion("SAVEPOINT", provider)
        addCompletion("ALLOW_LITERALS", provider)
        addCompletion("AUTOCOMMIT", provider)
        addCompletion("CACHE_SIZE", provider)
        addCompletion("CLUSTER", provider)
        addCompletion("BINARY_COLLATION", provider)
        addCompletion("COLLATION", provider)
        addCompletion("COMPRESS_LOB", provider)
        addCompletion("DATABASE_EVENT_LISTENER", provider)
        addCompletion("DB_CLOSE_DELAY", provider)
        addCompletion("DEFAULT_LOCK_TIMEOUT", provider)
        addCompletion("DEFAULT_TABLE_TYPE", provider)
        addCompletion("EXCLUSIVE", provider)
        addCompletion("IGNORECASE", provider)
        addCompletion("JAVA_OBJECT_SERIALIZER", provider)
        addCompletion("SHUTDOWN", provider)
        addCompletion("TRANSACTION_ID", provider)
        addCompletion("TRUNCATE_VALUE", provider)
        addCompletion("H2VERSION", provider)
        addCompletion("SCAN", provider)

        val res = new VisorSyntaxTextArea("text/sqlH2", "sql", acts)

        val ac = new AutoCompletion(provider)

        ac.install(res)

        res
    }
}

/**
 * Special panel that contains text area and in-place text searching tool.
 * Activated by CTRL+F or CTRL+R accelerators.
 * Text is searched by RSyntaxTextArea/SearchEngine.
 *
 * @param textArea Text area.
 */
class VisorSyntaxTextAreaPanel(private[this] val textArea: VisorSyntaxTextArea) extends VisorPanel {
    assert(textArea != null)

    /** Actual search panel. */
    private[this] val fndPnl = new VisorSearchPanel(textArea, this)

    /** Scroll pane with text area. */
    private[this] val scroll = new RTextScrollPane(textArea)

    // Enclosed panels automation.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[fill]0[fill]")
        .add(fndPnl, "hidemode 1")
        .add(scroll, "push")

    fndPnl.setVisible(false)

    /** Default border of scroll pane. */
    private[this] var dfltBorder: Option[Border] = None

    /** Search accelerator. */
    private[this] val fndAccl = Utils.getKeyStroke(KeyEvent.VK_F, Utils.CMD_CTRL_DOWN_MASK)

    /** Search action. */
    private[this] val fndAct = VisorAction("Find...", <html><b>Show</b> Search Panel</html>, "find", fndAccl,
        body = (e: ActionEvent) ⇒ showFindPanel(Option(textArea.getSelectedText)))

    /** Replace accelerator. */
    private[this] val replaceAccl = Utils.getKeyStroke(KeyEvent.VK_R, Utils.CMD_CTRL_DOWN_MASK)

    /** Replace action. */
    private[this] val replaceAct = VisorAction("Replace...", accl = replaceAccl,
        body = (e: ActionEvent) ⇒ showReplacePanel(Option(textArea.getSelectedText))
    )

    // Disable Replace action and provide tooltips for read only text areas.
    replaceAct.setEnabledAndTip(textArea.isEditable,
        <html><b>Show</b> Replace Panel</html>,
        <html>Replace Is Not Available For Read Only Editor</html>
    )

    textArea.updateFindActions(Seq(fndAct, replaceAct, null))

    // Undo/redo accelerators processed by text area.
    private[this] val undoAccl = Utils.getKeyStroke(KeyEvent.VK_Z, Utils.CMD_CTRL_DOWN_MASK)
    private[this] val redoAccl = Utils.getKeyStroke(KeyEvent.VK_Y, Utils.CMD_CTRL_DOWN_MASK)

    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(fndAccl, "FindAction")
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(replaceAccl, "ReplaceAction")
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(undoAccl, "UndoAction")
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(redoAccl, "RedoAction")

    getActionMap.put("FindAction", fndAct)
    getActionMap.put("ReplaceAction", replaceAct)
    getActionMap.put("UndoAction", VisorAction(body = (e: ActionEvent) ⇒ textArea.undoLastAction()))
    getActionMap.put("RedoAction", VisorAction(body = (e: ActionEvent) ⇒ textArea.redoLastAction()))

    def updateBorder(b: Border) {
        dfltBorder = Option(scroll.getBorder)

        scroll.setBorder(b)
    }

    private[syntax] def revertBorder() {
        dfltBorder.foreach(updateBorder)
    }

    /**
     * Show find panel in search mode.
     *
     * @param text Optional text parameter.
     */
    private[this] def showFindPanel(text: Option[String] = None) {
        if (!fndPnl.isVisible)
            dfltBorder.foreach(updateBorder)

        fndPnl.setDefaultParameters(text)
        fndPnl.searchMode()
    }

    /**
     * Show find panel in extended replace mode.
     *
     * @param text Optional text parameter.
     */
    private[this] def showReplacePanel(text: Option[String] = None) {
        if (!fndPnl.isVisible)
            dfltBorder.foreach(updateBorder)

        if (textArea.isEditable) {
            fndPnl.setDefaultParameters(text, replaceMode = true)
            fndPnl.replaceMode()
        }
    }
}

/**
 * Actual search bar with search descriptor panels.
 *
 * @param textArea Text area.
 * @param owner Parent that own this panel and can modify borders.
 */
class VisorSearchPanel(textArea: VisorSyntaxTextArea, owner: VisorSyntaxTextAreaPanel) extends VisorPanel {
    assert(textArea != null)
    assert(owner != null)

    textArea.getDocument.addDocumentListener(new VisorDocumentListener() {
        override def check(e: javax.swing.event.DocumentEvent) {
            markAll()
        }
    })

    /** This flag is used to check whether we actually need to recheck caret position (in case when caret moved manually). */
    private[this] var prevSearchSelected: Boolean = false

    textArea.addCaretListener(new javax.swing.event.CaretListener {
        def caretUpdate(e: CaretEvent) {
            prevSearchSelected = selectedSearchResult()

            replaceAct.setEnabled(prevSearchSelected)
        }
    })

    private[this] val findCb = VisorValueComboBox[String](
        "Find:",
        <html>
            Pattern String To Search In Editor<br/>
            Press <b>Enter</b> To Scroll To Matching Text
        </html>, Seq(""), None)

    findCb.setEditable(true)

    private[this] val replaceCb = VisorValueComboBox[String](
        "Replace To:",
        <html>
            Replace Found Result To Current String<br/>
            Press <b>Enter</b> To Scroll To Matching Text
        </html>, Seq(""), None)

    replaceCb.setEditable(true)

    private[this] val matchesLb = VisorNumberLabel("Matches:", null, 0)

    private[this] var matchCnt: Int = 0

    /** Search next accelerator. */
    private val fndNextAccl = Utils.getKeyStroke(KeyEvent.VK_F3)

    /** Search previous accelerator. */
    private val fndPrevAccl = Utils.getKeyStroke(KeyEvent.VK_F3, java.awt.event.InputEvent.SHIFT_DOWN_MASK)

    private[this] val fndNextAct = VisorAction(
        "Next",
        <html><b>Next</b> Occurrence</html>, "arrow2_down_blue", fndNextAccl,
        body = (e: ActionEvent) => search())

    private[this] val fndPrevAct = VisorAction(
        "Previous",
        <html><b>Previous</b> Occurrence</html>, "arrow2_up_blue", fndPrevAccl,
        body = (e: ActionEvent) => search(forward = false))

    private[this] val replaceAct: VisorAction = VisorAction(
        "Replace",
        <html><b>Replace</b> Current Occurrence</html>,
        body = (e: ActionEvent) => replace(all = false))

    private[this] val replaceAllAct = VisorAction(
        "Replace All",
        <html><b>Replace</b> All Occurrences</html>,
        body = (e: ActionEvent) => replace())

    private[this] val actions = Seq(fndNextAct, fndPrevAct, replaceAct, replaceAllAct)

    private[this] val timer: Timer = new Timer(100, new ActionListener {
        override def actionPerformed(e: ActionEvent) {
            timer.stop()

            markAll()
        }
    })

    // Restart delayed marking on every change of search string.
    findCb.getEditor.getEditorComponent.asInstanceOf[JTextComponent].getDocument.addDocumentListener(new VisorDocumentListener {
        override def check(e: javax.swing.event.DocumentEvent) {
            timer.stop()
            timer.start()
        }
    })

    private[this] val enterKeyAdapter = new KeyAdapter() {
        override def keyPressed(e: KeyEvent) {
            if (matchCnt > 0 && e.getKeyCode == KeyEvent.VK_ENTER) {
                if(selectedSearchResult())
                    textArea.setCaretPosition(textArea.getSelectionStart)
                else
                    textArea.setCaretPosition(0)

                search()
            }
        }
    }

    findCb.getEditor.getEditorComponent.addKeyListener(enterKeyAdapter)
    replaceCb.getEditor.getEditorComponent.addKeyListener(enterKeyAdapter)

    private[this] val matchCaseCb = VisorCheckBox("Match Case", selected = VisorUserHistory.getEditorMatchCase,
        act = (e: ActionEvent) => parametersChanged())

    private[this] val regexCb = VisorCheckBox("RegExp", selected = VisorUserHistory.getEditorRegEx,
        act = (e: ActionEvent) => parametersChanged())

    private[this] val wholeWordCb = VisorCheckBox("Whole Word", selected = VisorUserHistory.getEditorWholeWord,
        act = (e: ActionEvent) => parametersChanged())

    private[this] val closeBtn = new VisorCloseButton({
        // Revert window's border to default.
        owner.revertBorder()

        // Disable search result's markers.
        markAll("")

        // Hide window
        setVisible(false)
    }, "")

    /**
     * @return `True` if caret is currently at a search result.
     */
    private[this] def selectedSearchResult(): Boolean = {
        var it = textArea.getMarkAllHighlightRanges.iterator

        val car = textArea.getCaret

        var found: Boolean = false

        while (!found && it.hasNext) {
            val r = it.next()

            found = r.getStartOffset == math.min(car.getMark, car.getDot) &&
                r.getEndOffset == math.max(car.getMark, car.getDot)
        }

        found
    }

    /**
     * Set number of matches.
     *
     * @param cnt Count of matches.
     */
    private[this] def setMatchCnt(cnt: Int) {
        matchesLb.setNumber(cnt)

        matchCnt = cnt
    }

    private[this] def checkEnabled(cnt: Int) {
        for (a <- actions)
            a.setEnabled(findCb.getEditor.getItem.toString.nonEmpty && cnt > 0)
    }

    /**
     * Sets marker to all occurrences of given string.
     *
     * @param text String to set marker (by default value from find editor is used).
     */
    private[this] def markAll(text: String = findCb.getEditor.getItem.toString) {
        // If search panel is not visible then ignore.
        if (isVisible) {
            val ctx = new SearchContext(text)

            ctx.setMarkAll(true)
            ctx.setMatchCase(matchCaseCb.isSelected)
            ctx.setRegularExpression(regexCb.isSelected)
            ctx.setWholeWord(wholeWordCb.isSelected)

            val res = SearchEngine.markAll(textArea, ctx)

            setMatchCnt(res.getMarkedCount)

            checkEnabled(res.getMarkedCount)

            if (res.getMarkedCount < 1) {
                fndNextAct.setEnabled(false)
                fndPrevAct.setEnabled(false)
            }

            // Set correct replace button state.
            replaceAct.setEnabled(selectedSearchResult())

            // If search text was selected and there are no new existing matches we have to remove selection.
            if (prevSearchSelected && !selectedSearchResult())
                textArea.setSelectionStart(textArea.getSelectionEnd)
        }
    }

    /**
     * Do search with specified context in specified direction.
     *
     * @param forward If `true` then do search forward, otherwise do backward search.
     */
    private[this] def search(forward: Boolean = true) {
        val ctx = new SearchContext(findCb.getEditor.getItem.toString)

        ctx.setMarkAll(true)
        ctx.setMatchCase(matchCaseCb.isSelected)
        ctx.setRegularExpression(regexCb.isSelected)
        ctx.setWholeWord(wholeWordCb.isSelected)
        ctx.setSearchForward(forward)

        updateEditorsHistory()

        var res = SearchEngine.find(textArea, ctx)

        if (!res.wasFound && fndNextAct.isEnabled) {
            if (forward)
                textArea.setCaretPosition(0)
            else
                textArea.setCaretPosition(textArea.getText.length)

            res = SearchEngine.find(textArea, ctx)
        }

        prevSearchSelected = res.getMarkedCount > 0

        checkEnabled(res.getMarkedCount)

        setMatchCnt(res.getMarkedCount)
    }

    /**
     * Do replace with specified context.
     *
     * @param all If `true` then do replace all, if `false` do replace and find next.
     */
    private[this] def replace(all: Boolean = true) {
        val ctx = new SearchContext(findCb.getEditor.getItem.toString)

        ctx.setMarkAll(false)
        ctx.setReplaceWith(replaceCb.getEditor.getItem.toString)
        ctx.setMatchCase(matchCaseCb.isSelected)
        ctx.setRegularExpression(regexCb.isSelected)
        ctx.setWholeWord(wholeWordCb.isSelected)

        updateEditorsHistory()

        if (all) {
            SearchEngine.replaceAll(textArea, ctx)

            checkEnabled(0)

            setMatchCnt(0)
        }
        else {
            SearchEngine.replace(textArea, ctx)

            textArea.setCaretPosition(textArea.getSelectionStart)

            search()
        }
    }

    /**
     * Update search and replace history from editors.
     */
    private[this] def updateEditorsHistory() {
        val findStr = findCb.getEditor.getItem.toString
        val replaceStr = replaceCb.getEditor.getItem.toString

        val findCnt = findCb.getItemCount

        // We update search list only if new string.
        if (findCnt == 0 || !VisorUserHistory.getEditorFindStrings(textArea.prefName).contains(findStr)) {
            VisorUserHistory.setEditorFindString(textArea.prefName, findStr)

            findCb.setModel(VisorUserHistory.getEditorFindStrings(textArea.prefName))
            findCb.setSelectedItem(findStr)
        }

        val replaceCnt = replaceCb.getItemCount

        // We update replace list only if new string.
        if (replaceCb.isVisible && (replaceCnt == 0 || !VisorUserHistory.getEditorReplaceStrings(textArea.prefName).contains(replaceStr))) {
            VisorUserHistory.setEditorReplaceString(textArea.prefName, replaceStr)

            replaceCb.setModel(VisorUserHistory.getEditorReplaceStrings(textArea.prefName))
            replaceCb.setSelectedItem(replaceStr)
        }
    }

    /**
     * Sets default search parameters.
     *
     * @param text Optional text selection.
     * @param replaceMode `True` if replace mode.
     */
    def setDefaultParameters(text: Option[String] = None, replaceMode: Boolean = false) {
        val txt = if (isVisible) findCb.getEditor.getItem.toString else ""
        val txtRepl = if (isVisible && replaceMode) replaceCb.getEditor.getItem.toString else ""

        matchCaseCb setSelected VisorUserHistory.getEditorMatchCase
        regexCb setSelected VisorUserHistory.getEditorRegEx
        wholeWordCb setSelected VisorUserHistory.getEditorWholeWord

        findCb.setModel(VisorUserHistory.getEditorFindStrings(textArea.prefName))
        replaceCb.setModel(VisorUserHistory.getEditorReplaceStrings(textArea.prefName))

        // Remove old value from window editor.
        if (!isVisible) {
            findCb.getEditor.getEditorComponent.asInstanceOf[JTextComponent].setText("")
            replaceCb.getEditor.getEditorComponent.asInstanceOf[JTextComponent].setText("")
        }

        findCb.setSelectedItem(text.getOrElse(txt))
        replaceCb.setSelectedItem(txtRepl)
    }

    /**
     * Triggered when user changed any search parameters.
     */
    private[this] def parametersChanged() {
        markAll()

        VisorUserHistory.setEditorMatchCase(matchCaseCb.isSelected)
        VisorUserHistory.setEditorRegEx(regexCb.isSelected)
        VisorUserHistory.setEditorWholeWordCase(wholeWordCb.isSelected)
    }

    /**
     * Switch search mode.
     */
    def searchMode() {
        removeAll()

        VisorMigLayoutHelper(this, "ins 5 0 5 0",
            "[]5[]5[]5[]15[]5[]5[]15[]push[]")
            .add(findCb.nameLabel)
            .add(findCb)
            .add(VisorButton(fndPrevAct, 3))
            .add(VisorButton(fndNextAct, 3))
            .add(matchCaseCb)
            .add(regexCb)
            .add(wholeWordCb)
            .add(matchesLb)
            .add(closeBtn)

        closeBtn.setToolTipText(Utils.xmlElementToString(
            <html><b>Close</b> Search Bar</html>))

        setVisible(true)

        findCb.requestFocusInWindow()
    }

    /**
     * Switch replace mode.
     */
    def replaceMode() {
        removeAll()

        VisorMigLayoutHelper(this, "ins 5 0 5 0",
            "[]5[]5[]5[]5[]5[]15[]5[]15[]5[]5[]15[]push[]")
            .add(findCb.nameLabel)
            .add(findCb)
            .add(replaceCb.nameLabel)
            .add(replaceCb)
            .add(VisorButton(fndPrevAct, 3))
            .add(VisorButton(fndNextAct, 3))
            .addButton(replaceAct)
            .addButton(replaceAllAct)
            .add(matchCaseCb)
            .add(regexCb)
            .add(wholeWordCb)
            .add(matchesLb)
            .add(closeBtn)

        closeBtn.setToolTipText(Utils.xmlElementToString(
            <html><b>Close</b> Replace Bar</html>))

        setVisible(true)

        findCb.requestFocusInWindow()
    }
}
