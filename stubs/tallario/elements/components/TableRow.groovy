/*
 * Stand-in for the maker's table row and its actions, which no registry serves.
 */
package tallario.elements.components

class TableRow {
    final TableActions actions = new TableActions()
}

class TableActions {
    Map defaultAction
    Map tailAction

    void addDefaultAction(Map action) {
        defaultAction = action
    }

    void removeDefaultAction() {
        defaultAction = null
    }

    void removeTailAction() {
        tailAction = null
    }
}
