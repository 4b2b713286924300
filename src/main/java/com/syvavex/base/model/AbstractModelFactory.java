/*
 * Lazily builds one shared model factory from the class the base application names, and lets
 * subclasses create table models for a table id and options.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

public abstract class AbstractModelFactory {
  /**
   * Singleton model factory, created from the class provided by the base application.
   */
  private static AbstractModelFactory instance;

  public static AbstractModelFactory getInstance(){
    // Locking on the class means concurrent first calls create only one instance.
    synchronized (AbstractModelFactory.class) {
      if (instance == null) {
        try {
          instance = (AbstractModelFactory) BaseApplication.getInstance().getModelFactoryClass().newInstance();
        } catch (Exception e) {
          throw new RuntimeException("Cannot create model factory class", e);
        }
      }
      return instance;
    }
  }

  public abstract BaseTable createTable(int tid, TableOptions opt);

}
