/*
 * Lists the four states of a search operation, each with its own display name.
 */
package org.renvano.visor.fs.search

/**
* Searching operation state.
*/
object VisorSearchResultState extends Enumeration {
    type VisorSearchResultState = Value

    /**
     * Every new search result starts in this state.
     */
    val SEARCHING = Value("Searching")

    val COMPLETE = Value("Completed")

    val CANCELED = Value("Canceled")

    val FAILED = Value("Failed")
}
