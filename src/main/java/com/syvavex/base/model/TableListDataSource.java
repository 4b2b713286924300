package com.syvavex.base.model;

import java.util.List;

/** The tables of the main hall and a version counter that changes with them. */
public interface TableListDataSource {
    int getTablesListVersion();

    List<BaseTable> getTables();
}
