/*
 * What screens ask of the host activity: an image chooser and navigation visibility.
 */
package odilo.reader.main.view

interface MainView {
    fun showProfilePictureChooser()
    fun setNavigationVisible(visible: Boolean)
}
