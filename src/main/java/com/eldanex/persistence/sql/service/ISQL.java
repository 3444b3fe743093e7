/*
 * Collects the table names, SQL keywords and literal symbols that query-building code joins into
 * statement strings, so that any class implementing this interface can refer to them by bare name.
 * The table and keyword fields copy the text of TABLES and COMMANDS entries through value(). The
 * STR_ fields are fixed literal fragments.
 */
package com.eldanex.persistence.sql.service;

/**
 * Extends the interface of the same simple name in the impl package, so an implementor sees both
 * sets of members. The superinterface is written fully qualified because this interface already
 * uses that simple name.
 */
public interface ISQL extends com.eldanex.persistence.sql.impl.ISQL {
	/**
	 * Each value() call runs when the interface is initialized, and the first read of any of these
	 * non-literal fields triggers that. Because these are not compile-time constants, callers read
	 * them at run time rather than having them inlined.
	 */
	public static final String TABLE_XFERLOG = TABLES.xferlog.value();
	public static final String TABLE_SPACES = TABLES.spaces.value();
	public static final String TABLE_OPTIONS = TABLES.options.value();
	public static final String TABLE_MEMBERS = TABLES.members.value();
	public static final String TABLE_SENTSPACES = TABLES.sentspaces.value();
	public static final String TABLE_FILES = TABLES.files.value();
	public static final String TABLE_FILESDELETED = TABLES.filesdeleted.value();
	public static final String TABLE_SYNCFOLDERS = TABLES.syncfolders.value();
	public static final String TABLE_PREFERENCES = TABLES.preferences.value();
	public static final String TABLE_MESSAGESPENDINGSEND = TABLES.messagespendingsend.value();
	public static final String TABLE_MESSAGESFILES = TABLES.messagesfiles.value();
	public static final String TABLE_FILESSTATUSPENDINGSEND = TABLES.filesstatuspendingsend.value();
	public static final String TABLE_FILESSTATUSPENDINGRECEIVE = TABLES.filesstatuspendingrcv.value();
	public static final String TABLE_FILESSTATUSFAILED = TABLES.filesstatusfailed.value();
	public static final String TABLE_SPACE_FILES = TABLES.spacefiles.value();
	public static final String TABLE_SPACE_XFERLOG_IN = TABLES.spacexferlogin.value();
	public static final String TABLE_SPACE_XFERLOG_OUT = TABLES.spacexferlogout.value();
	public static final String TABLE_SPACE_SYNCFOLDERS = TABLES.spacesyncfolders.value();
	public static final String TABLE_SPACE_MESSAGES = TABLES.spacemessages.value();
	
	/**
	 * Follows the same lookup pattern as above, for the entries whose names end in 5 and for the
	 * compression and errors tables.
	 */
	public final static String TABLE_SPACES5 = TABLES.spaces5.value();
	public final static String TABLE_MESSAGES5 = TABLES.messages5.value();
	public final static String TABLE_MEMBERS5 = TABLES.members5.value();
	public final static String TABLE_FILES5 = TABLES.files5.value();
	public final static String TABLE_OPTIONS5 = TABLES.options5.value();
	public final static String TABLE_COMPRESSION = TABLES.compression.value();
	public final static String TABLE_ERRORS = TABLES.errors.value();					
		
	/**
	 * These string literals are compile-time constants that javac inlines into callers, so reading
	 * them does not initialize the interface. Only STR_STAR, STR_LIKE, STR_ASC and STR_DESC carry
	 * their own padding. The operators and punctuation have none, so a caller writes "a" +
	 * STR_SPACE + STR_EQUALS + STR_SPACE + "b" to get "a = b".
	 */
	public static final String STR_EQUALS = "=";
	public static final String STR_NOTEQUALS = "<>";
	public static final String STR_SPACE = " ";
	public static final String STR_COMMA = ",";
	public static final String STR_LB = "(";
	public static final String STR_RB = ")";
	public static final String STR_QT = "'";
	public static final String STR_DOT = ".";
	public static final String STR_STAR = " * ";
	public static final String STR_MORETHAN = ">";
	public static final String STR_LESSTHAN = "<";
	public static final String STR_LESSTHANEQ = "<=";
	/**
	 * The spaced text here is fixed, whereas the text of like below comes from COMMANDS.value().
	 */
	public static final String STR_LIKE = " LIKE ";	
	public static final String STR_ASC = " asc ";
	public static final String STR_DESC = " desc ";
	
	/**
	 * Lowercase names let builder code write select + from much like SQL keywords. A local
	 * variable or field with the same name in an implementing class hides the constant.
	 */
	public final static String create = COMMANDS.create.value();
	public final static String select = COMMANDS.select.value();
	public final static String delete = COMMANDS.delete.value();
	public final static String update = COMMANDS.update.value();
	public final static String alter = COMMANDS.alter.value();
	public final static String drop = COMMANDS.drop.value();	
	public final static String insert = COMMANDS.insert.value();	
	public final static String merge = COMMANDS.merge.value();
	public final static String union = COMMANDS.union.value();
	public final static String table = COMMANDS.table.value();
	public final static String index = COMMANDS.index.value();
	/**
	 * SQL column type names, taken from COMMANDS like the verbs above.
	 */
	public final static String varchar = COMMANDS.varchar.value();
	public final static String longtext = COMMANDS.longtext.value();
	public final static String tinyint = COMMANDS.tinyint.value();	
	public final static String integer = COMMANDS.integer.value();
	public final static String bigint = COMMANDS.bigint.value();	

	/**
	 * These are clause words. Whether they include padding depends on COMMANDS.value(), and that
	 * decides how callers must space them.
	 */
	public static final String from = COMMANDS.from.value();
	public static final String where = COMMANDS.where.value();
	public static final String exists = COMMANDS.exists.value();
	public static final String and = COMMANDS.and.value();
	public static final String not = COMMANDS.not.value();
	public static final String limit = COMMANDS.limit.value();
	public static final String like = COMMANDS.like.value();
	public static final String orderby = COMMANDS.orderby.value();
	public static final String count = COMMANDS.count.value();
	
}
