/*
 * Stand-in for the maker's select control, which no registry serves: a filter field's kind.
 */
package tallario.elements.controls

class Select {
}
