package com.eldanex.base.service;

/**
 * Column names of the preference and space option tables.
 */
public interface IPreferences {
    String NAME = "NAME";
    String OPTION = "OPTION";
    /** VALUE is a reserved word in H2 2.x, so the column has another name. */
    String VALUE = "OPTVALUE";
}
