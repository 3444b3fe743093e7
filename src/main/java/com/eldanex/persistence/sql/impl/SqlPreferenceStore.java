/*
 * Keeps named string preferences as rows of a two-column SQL table, keyed by name, through the
 * IDatabaseService given at construction. The constructor creates the table if needed, so later
 * calls assume it exists. setPref deletes the row on a null value, and otherwise inserts it or
 * falls back to an update. getPref reads one row with a caller default, and the whole table can be
 * paged or emptied. Names and values pass through escape before being spliced into SQL text.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SqlPreferenceStore
  implements ISQL
{
  /**
   * Every method runs its SQL through this one service.
   */
  private IDatabaseService database;
  
  public SqlPreferenceStore(IDatabaseService database)
  {
    this.database = database;
    // Failures here are swallowed, so a missing table only shows up in later calls.
    try
    {
      // Name is the primary key, so a second insert of the same name fails; setPref relies on that
      // failure to switch to an update.
      String sql = create + " " + table + " if not exists " + TABLE_PREFERENCES + 
        " (" + IPreferences.NAME + " " + varchar + "(100) NOT NULL, " + IPreferences.VALUE + " " + 
        longtext + " NOT NULL, primary key(" + IPreferences.NAME + "))";
      this.database.sqlExecute(sql);
    }
    catch (Exception ex) {}
  }
  
  // Doubles single quotes so a value cannot break out of its SQL string literal.
  private static String escape(String text)
  {
    if (text == null) {
      return null;
    }
    return text.replace("'", "''");
  }
  
  public final void setPref(String name, String value)
  {
    // An already stored device id is kept unless the new one is identical.
    if (name.equalsIgnoreCase(IUser.DEVICEID)) {
      if (!name.endsWith("_FORCE"))
      {
        // An empty stored id counts as unset. The comparison ignores case, so stored "abc" accepts
        // "ABC" but silently drops "xyz".
        String oldValue = getPref(IUser.DEVICEID, "");
        if ((oldValue != null) && (!oldValue.isEmpty()) && 
          (!oldValue.equalsIgnoreCase(value))) {
          return;
        }
      }
    }
    // Removes the marker, so "KEY_FORCE" is stored and read back as "KEY".
    if (name.endsWith("_FORCE")) {
      name = name.replace("_FORCE", "");
    }
    // A null value removes the preference instead of storing it.
    if (value == null)
    {
      String sql = "delete from " + TABLE_PREFERENCES + " where " + IPreferences.NAME + "='" + 
        escape(name) + "'";
      try
      {
        this.database.sqlExecute(sql);
      }
      catch (Exception e)
      {
        LogService.log("EXPN. failed to set preference " + name + 
          ", because " + e.getMessage(), Level.SEVERE);
      }
    }
    else
    {
      try
      {
        String sql = 
          "insert into " + TABLE_PREFERENCES + "(" + IPreferences.NAME + "," + IPreferences.VALUE + ") values(" + 
          "'" + escape(name) + "','" + escape(value) + "')";
        this.database.sqlExecute(sql);
      }
      catch (Exception e)
      {
        // The row already exists, so update it instead.
        String sql = 
          "update " + TABLE_PREFERENCES + " set " + IPreferences.VALUE + " = '" + escape(value) + "'" + 
          " where " + IPreferences.NAME + " = '" + escape(name) + "'";
        try
        {
          this.database.sqlExecute(sql);
        }
        catch (Exception ex)
        {
          LogService.log("EXPN. failed to update preference " + name + 
            ", because " + ex.getMessage(), Level.SEVERE);
        }
      }
    }
  }
  
  public final String getPref(String name, String defaultValue)
  {
    try
    {
      String sql = select + " * " + from + " " + TABLE_PREFERENCES + " " + 
        where + " " + IPreferences.NAME + "= '" + escape(name) + "'";
      List<Map<String, String>> res = SqlUtil.queryRows(sql, this.database);
      // Name is the key, so at most one row matches; no row yields the caller's default.
      if (res.isEmpty()) {
        return defaultValue;
      }
      return res.get(0).get(IPreferences.VALUE);
    }
    catch (Exception ex) {}
    // Any query failure also returns the default, so callers cannot tell an error from an absent
    // name.
    return defaultValue;
  }
  
  public final IPagedResult getAllPreferences()
  {
    String sql = select + "  * " + from + " " + TABLE_PREFERENCES;
    // Wraps an unordered select over the whole table in a PagedResult.
    return new PagedResult(this.database, sql, 100L);
  }
  
  public final void clearPreferences()
  {
    try
    {
      // Empties the table but keeps it, so later setPref calls still work; failures are only
      // printed, not logged.
      this.database.sqlExecute(delete + from + TABLE_PREFERENCES);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
