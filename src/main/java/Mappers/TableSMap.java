package Mappers;

/**
 * The settings of one table, as PageHolder.tableSettings keeps them by table name.
 */
public class TableSMap {
}
