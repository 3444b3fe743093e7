package com.eldanex.base.service;

/**
 * Column names of the spaces tables, space types and space options.
 */
public interface ISpace {
    String SPACEID = "SPACEID";
    String PARENTSPACEID = "PARENTSPACEID";
    String OWNER = "OWNER";
    String SUBJECT = "SUBJECT";
    String DESCRIPTION = "DESCRIPTION";
    String TYPE = "TYPE";
    String CREATED = "CREATED";
    String MODIFIED = "MODIFIED";

    byte SPACE_TYPE_CONVERSATION = 1;
    byte SPACE_TYPE_COMMENT = 2;

    String SPACE_OPTION_CHANNEL = "CHANNEL";
}
