/*
 * Stand-in for the maker's default texts, which no registry serves.
 */
package tallario.elements.style

class TextDefault {
    static final String FIND = 'default.find'
}
