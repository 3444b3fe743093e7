/*
 * Declares two enums that map constant names to stored SQL text, one for table names and one for
 * command and type fragments, each read through value().
 */
package com.eldanex.persistence.sql.impl;

public interface ISQL {

    /**
     * sql database tables
     */
    public enum TABLES {
        /**
         * The constant name need not match the stored name: preferences stores preferences1 and
         * spacefiles stores space_files.
         */
        xferlog("xferlog"),
        spaces("spaces"),
        options("options"),
        members("members"),
        sentspaces("sentspaces"),
        files("files"),
        filesdeleted("filesdeleted"),
        syncfolders("syncfolders"),
        preferences("preferences1"),
        messagespendingsend("messages_pendingsend"),
        messagesfiles("messages_files"),
        options5("options5"),

        spacefiles("space_files"),
        spacemembers("space_members"),
        spacexferlogout("space_xferlog_out"),
        spacexferlogin("space_xferlog_in"),
        spacesyncfolders("space_syncfolders"),
        spacemessages("space_messages"),
        spaces5("spaces5"),
        members5("members5"),


        messages5("messages5"),
        files5("files5"),
        filesstatuspendingsend("files_status_pendingsend"),
        filesstatusfailed("files_status_failed"),
        filesstatuspendingrcv("files_status_pendingrcv"),
        compression("compression"),
        errors("errors")
        ;

        private TABLES(String key) {
            tableName = key;
        }

        private String tableName;

        public final String value() {
            return tableName;
        }
    }

    /**
     * SQL commands
     */
    public enum COMMANDS {
        /**
         * Spacing differs by constant: create and select end with a space, union, table and index
         * carry none, and fragments such as varchar, from and where are padded on both sides, so
         * callers joining them must add separators where none are carried.
         */
        create("create "),
        select("select "),
        delete("delete "),
        alter("alter "),
        drop("drop "),
        update("update "),
        insert("insert "),
        merge("merge "),
        union("union"),
        table("table"),
        index("index"),
        varchar(" varchar "),
        longtext(" longtext "),
        tinyint(" tinyint "),
        integer(" int "),
        bigint(" bigint "),
        from(" from "),
        where(" where "),
        exists(" exists "),
        and(" and "),
        not(" not "),
        limit(" limit "),
        like(" like "),
        orderby(" order by "),
        count(" count(*) ");


        /**
         * Each constant keeps its fragment in text, and value returns it unchanged.
         */
        private COMMANDS(String key) {
            text = key;
        }

        private String text;

        public final String value() {
            return text;
        }
    }
}
