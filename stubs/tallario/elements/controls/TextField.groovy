/*
 * Stand-in for the maker's text field control, which no registry serves: a filter field's kind.
 */
package tallario.elements.controls

class TextField {
}
