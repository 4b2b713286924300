/*
 * Supplies the backgammon table model to the shared base framework by building a Table for each
 * requested table id and options.
 */
package com.zenberel.backgammon.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

public class ModelFactory extends AbstractModelFactory {
    @Override
    public BaseTable createTable(int tid, TableOptions opt) {
        return new Table(tid, opt);
    }
}
