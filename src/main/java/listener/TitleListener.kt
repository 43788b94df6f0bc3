/*
 * Receives the page's title-bar commands, one method for each WebJsInterface call.
 */
package listener

interface TitleListener {
    fun onTitleChanged(title: String)
    fun onTitleBarChanged(show: Boolean)
    fun onHideTitleLayout()
}
