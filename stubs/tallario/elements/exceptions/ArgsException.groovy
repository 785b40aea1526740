/*
 * Stand-in for the maker's argument exception, which no registry serves.
 */
package tallario.elements.exceptions

class ArgsException extends RuntimeException {

    ArgsException(String message) {
        super(message)
    }

    static requireArgument(Map args, String name) {
        if (args[name] == null)
            throw new ArgsException("Argument '${name}' is required.")
        return args[name]
    }
}
