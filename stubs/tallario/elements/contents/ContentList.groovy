/*
 * Stand-in for the maker's list page content, which no registry serves: a header, and a table
 * with filter fields, columns, actions, rows and a total. toMap gives the page as data: each row's
 * columns by property path, with the row's actions.
 */
package tallario.elements.contents

import tallario.elements.components.TableActions
import tallario.elements.components.TableRow

class ContentList {
    final ContentHeader header = new ContentHeader()
    final ContentTable table

    ContentList(Map params) {
        table = new ContentTable(params: params)
    }

    Map toMap() {
        [nextButton: header.nextButton] + table.toMap()
    }
}

class ContentHeader {
    boolean nextButton = true

    void removeNextButton() {
        nextButton = false
    }
}

class ContentTable {
    Map params
    final TableFilters filters = new TableFilters()
    Map sortable = [:]
    List<String> columns = []
    final TableActions actions = new TableActions(defaultAction: [action: 'edit'], tailAction: [action: 'delete'])
    final TableBody body = new TableBody()
    def paginate

    void setBody(List rows) {
        body.rows = rows
    }

    /**
     * The request's values of the filter fields, by field id.
     */
    Map getFilterParams() {
        filters.fields.collectEntries { [it.id, params[it.id]] }
    }

    Map toMap() {
        [filters: filters.fields*.id, columns: columns, sortable: sortable, total: paginate,
         actions: [actions.defaultAction, actions.tailAction] - null,
         rows: body.rows.collect { body.toMap(it, columns) }]
    }
}

class TableFilters {
    final List<Map> fields = []

    void addField(Map field) {
        fields << field
    }
}

class TableBody {
    List rows = []
    private final List<Closure> rowCallbacks = []

    void eachRow(Closure callback) {
        rowCallbacks << callback
    }

    Map toMap(row, List<String> columns) {
        Map values = [:].withDefault { String path -> path.tokenize('.').inject(row) { value, name -> value?."$name" } }
        TableRow tableRow = new TableRow()
        rowCallbacks*.call(tableRow, values)
        [id: values.id, columns: columns.collectEntries { [it, text(values[it])] },
         actions: [tableRow.actions.defaultAction, tableRow.actions.tailAction] - null]
    }

    private static text(value) {
        value == null || value instanceof Number || value instanceof Boolean ? value : value.toString()
    }
}
