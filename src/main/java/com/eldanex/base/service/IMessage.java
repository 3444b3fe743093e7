/*
 * Names the columns of the message tables, used in SQL text and as keys of returned row maps.
 */
package com.eldanex.base.service;

/**
 * Column names of the message tables.
 */
public interface IMessage {
    String MESGID = "MESGID";
    String DESCRIPTION = "DESCRIPTION";
    String FLOW = "FLOW";
    String CREATED = "CREATED";
    String MODIFIED = "MODIFIED";
    String STATUS_READ = "STATUS_READ";
    String STATUS_DELIVERY = "STATUS_DELIVERY";
    String HASFILES = "HASFILES";
}
