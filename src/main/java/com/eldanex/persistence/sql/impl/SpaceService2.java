/*
 * Keeps spaces in SQL tables and answers queries over them. A space row holds an id, a parent id,
 * an owner, a subject, a description, a type and created/modified times. The same class keeps
 * per-space option pairs and a record of which spaces were already sent to which user and device.
 * Every statement is built by string concatenation, with values passed through SqlUtil.escape, and
 * is run through IDatabaseService. The constructor creates the tables. addSpace also creates the
 * per-space tables in the file, transfer-log and message stores, and deleteSpace removes them
 * again along with member, file and log records. Most methods swallow exceptions and return an
 * empty or default result.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SpaceService2 implements ISpace , ISQL{

	/**
	 * Used by deleteSpace to reach the members, files and transfer-log services, and passed on to
	 * the per-space stores created in addSpace and deleteSpace.
	 */
	private ISQLService sqlService;
	/**
	 * Runs every statement this class builds, and is the source for SqlUtil.queryRows and
	 * PagedResult.
	 */
	private IDatabaseService database;

	/**
	 * Creates the three tables and two indexes if they are missing. Each statement has its own try
	 * block, so one failure does not stop the rest.
	 */
	public SpaceService2(ISQLService service, IDatabaseService databaseService) {
		this.database = databaseService;
		this.sqlService = service;
		
		try
		{
			// Spaces are keyed by id alone. The parent id is nullable, while owner, type and
			// created are required.
			String sql = create +" "+table+" if not exists " + TABLE_SPACES +
			" ("+ISpace.SPACEID+" "+varchar+"(40) NOT NULL, " +
			ISpace.PARENTSPACEID+" "+varchar+"(40), " +
			ISpace.OWNER+" "+varchar+"(75) NOT NULL, " +
			ISpace.SUBJECT+" "+longtext+", " +
			ISpace.DESCRIPTION+" "+longtext+", " +
			ISpace.TYPE+" "+tinyint+" NOT NULL, " +
			ISpace.CREATED+" "+bigint+"  NOT NULL, " +
			ISpace.MODIFIED+" "+bigint+",  primary key("+ISpace.SPACEID+"))";
			
			database.sqlExecute(sql);
		}
		catch (Throwable e)
		{}
		
		try
		{
			// The index on (type, modified) matches the type filters that the list queries combine
			// with modified ranges and ordering.
			database.sqlExecute(create +" "+index+" if not exists " +
			"index_"+TABLE_SPACES+"2 on "+TABLE_SPACES+"("+ISpace.TYPE+","+ISpace.MODIFIED+")");
		} catch (Exception e) {}
		
		try 
		{
			// The options table has no key, so uniqueness of (space, option) depends on setOption
			// updating an existing row instead of inserting a new one.
			String sql = create +" "+table+" if not exists " + TABLE_OPTIONS +
			" ("+ISpace.SPACEID+" "+varchar+"(40) NOT NULL, " +
			""+IPreferences.OPTION+" "+longtext+" NOT NULL, " +
			""+IPreferences.VALUE+" "+longtext+")";
			
			database.sqlExecute(sql);
		} catch (Exception e) {}

		try {
			// The composite key (user, device, space) allows one sent record per space per device;
			// addSentSpace checks for it before inserting.
			String sql = create +" "+table+" if not exists " + TABLE_SENTSPACES +
			" ("+ISpace.SPACEID+" "+varchar+"(40), " +
			IUser.USERID+" "+varchar+"(75) , " +
			IUser.DEVICEID + " "+varchar+"(40), " +
			"primary key("+IUser.USERID+", "+IUser.DEVICEID+", "+ISpace.SPACEID+"))";
			
			database.sqlExecute(sql);
			
		} catch (Exception e) {}
		
		try
		{
			database.sqlExecute(create +" "+index+" if not exists " +
			"index_"+TABLE_SENTSPACES+" on "+TABLE_SENTSPACES +"(" +ISpace.SPACEID+","+IUser.USERID+")");
		} catch (Exception e) {}
				
	}
	
	/**
	 * Guards addSpace so that its existence check and its insert run as one step for this
	 * instance.
	 */
	private Object lock = new Object();
	
	/**
	 * Returns false without writing anything if a space with this id already exists. A failed
	 * insert throws a RuntimeException; failures while creating the per-space store tables are
	 * ignored.
	 */
	public boolean addSpace(String pid, String sid , String owner, String subject, String description, byte type
			, long created){
		
		synchronized (lock) {
			
			if (sid.length() > 40){sid = sid.substring(0,39);}
			
			// A space with no parent becomes its own parent, so after this line pid is never null
			// and the parent column is always written.
			if (pid == null || pid.isEmpty()) pid = sid;
			
			if (pid!=null) if (pid.length()>40) pid = pid.substring(0,39);
			
			// getSpace returns an empty map rather than null when no row matches, so isEmpty is
			// the existence test.
			if (getSpace(sid).isEmpty() == false) {return false;}
			
			if (description==null) description = "";
				StringBuilder sql = new StringBuilder();
				sql.append("insert into ").append(TABLE_SPACES);
				sql.append(" (").append(ISpace.OWNER).append(",").append(ISpace.SUBJECT);
				sql.append(",").append(ISpace.DESCRIPTION);
				if (pid!=null) sql.append(",").append(ISpace.PARENTSPACEID);
				sql.append(",").append(ISpace.SPACEID).append(",").append(ISpace.TYPE).append(",");
				sql.append(ISpace.CREATED).append(",").append(ISpace.MODIFIED).append(")");
				sql.append(" ");
				sql.append(" VALUES");
				sql.append(" ('");
				sql.append(SqlUtil.escape(owner)).append("','").append(SqlUtil.escape(subject)).append("','").append(SqlUtil.escape(description)).append("'");
				if (pid!=null) sql.append(",'").append(SqlUtil.escape(pid)).append("'");
				// created is written to both the created and modified columns, so a new space
				// starts as unmodified.
				sql.append(",'").append(SqlUtil.escape(sid)).append("','").append(type).append("',").append(created).append(",").append(created);
				sql.append(")");
				
				try
				{
					database.sqlExecute(sql.toString());
				} catch (Throwable e) {throw new RuntimeException("Unable to add space:"+subject+", id:"+sid+", err:"+e.getMessage());}
				
				try
				{
					SqlFileRepository repo = new SqlFileRepository(sqlService, database); repo.ensureSpaceTables(sid, true);
				} catch (Exception e) {}
				
				try
				{
					SqlXferLogStore repo = new SqlXferLogStore(sqlService, database); repo.ensureTables(sid, true);
				} catch (Exception e) {}
				
				// Only conversation spaces get message-store tables; every type gets file and
				// transfer-log tables.
				if (type == SPACE_TYPE_CONVERSATION)
				{
					try
					{
						SqlMessageStore repo = new SqlMessageStore(sqlService, database); repo.initSpace(sid, true);
					} catch (Exception e) {}
				}
				
				return true;
		}
	}
	
		/**
		 * Wraps the query from buildSelectQuery in a PagedResult, which runs it against the
		 * database in pages of pageSize.
		 */
		public IPagedResult getPagedSpaces(String target, Collection<Byte> types, Collection<String> folders, Map<String, String> conditions
		, String orderBy, boolean isAsc, int pageSize, boolean searchComments) {
		
		IPagedResult entries = new PagedResult
		(database, buildSelectQuery(target, types, folders, conditions, orderBy, isAsc, searchComments), pageSize);
		
		return entries;
	}
	
	/**
	 * Passes an empty type set and no folders, so only the conditions, orderBy and searchComments
	 * shape the query. Because no target is passed, the comment-search union is never added here.
	 */
	public List<Map<String, String>> findSpaces(Map<String, String> conditions, String orderBy, boolean isAsc, boolean searchComments) {
		
		String sql = buildSelectQuery(null, new HashSet<Byte>(), null, conditions, orderBy, isAsc, searchComments);
		
		List<Map<String, String>> entries = SqlUtil.queryRows(sql, database);
		
		return entries;
	}

	/**
	 * types and conditions must be non-null because isEmpty is called on them directly; target and
	 * folders may be null. Each clause is prefixed with "and" only when an earlier clause was
	 * written. For example, types {1} and conditions {owner=x} produce "where (type=1) and
	 * (owner='x')".
	 */
	private static String buildSelectQuery(String target, Collection<Byte> types, Collection<String> folders, Map<String, String> conditions
	, String orderBy, boolean isAsc, boolean searchComments) {
		
		StringBuilder sql = new StringBuilder();
		
		sql.append(select).append(" ").append(ISpace.SPACEID).append(",").append(ISpace.PARENTSPACEID).append(","); 
		sql.append(ISpace.OWNER).append(",").append(ISpace.SUBJECT).append(",").append(ISpace.DESCRIPTION);
		sql.append(",").append(ISpace.TYPE).append(",").append(ISpace.CREATED).append(",").append(ISpace.MODIFIED);
		sql.append(" ");
		sql.append(from).append(" ").append(TABLE_SPACES).append(" ");
		
		// The where keyword is written only when at least one of the four filters will add a
		// clause; otherwise the query selects every space.
		if ((target != null && target.isEmpty()==false) || types.isEmpty() == false || conditions.isEmpty()==false || (folders!=null && folders.isEmpty()==false)) sql.append(where).append(" ");
		
		if (target!=null && target.isEmpty()==false) 
		{try 
			{
				appendSearchCondition(sql, target);
			} catch (Exception e) {}
		}
		
		if (types.isEmpty() == false) 
		{
			if ((target != null && target.isEmpty()==false)) sql.append(" and ");
			
			sql.append(buildTypeCondition(types));
		}
		
		if (conditions.isEmpty()==false) 
		{
			if ((target != null && target.isEmpty()==false) || types.isEmpty() == false) sql.append(" and ");
			
			sql.append(buildConditions(conditions));
		}
		
		if (folders!=null && folders.isEmpty()==false) 
		{
			
			if ((target != null && target.isEmpty()==false) || types.isEmpty() == false || conditions.isEmpty()==false) 
				sql.append(" and ");
			
			// A space passes the folder filter when it has an option row named OPT_MESSAGEFOLDER
			// whose value equals any one of the given folders.
			sql.append(" ").append(exists).append("(").append(select).append(" * ").append(from).append(" ").append(TABLE_OPTIONS).append(" ");
			sql.append(where).append(" ").append(TABLE_SPACES).append(".").append(ISpace.SPACEID).append("=").append(TABLE_OPTIONS).append(".");
			sql.append(ISpace.SPACEID).append(" ").append(and).append(" (");
			
			Iterator<String> folderEnum = folders.iterator();
			
			while (folderEnum.hasNext())
			{
				String folder = folderEnum.next();
				
				sql.append(" ").append(TABLE_OPTIONS).append(".").append(IPreferences.OPTION).append("='OPT_MESSAGEFOLDER' ");
				sql.append(and).append(" ").append(TABLE_OPTIONS).append(".").append(IPreferences.VALUE).append("='").append(SqlUtil.escape(folder)).append("'");
				
				if (folderEnum.hasNext()) sql.append(" or ");
			}
			
			sql.append("))");
		}
		
		// also match parent spaces whose comments contain the search words
		if (searchComments && target!=null && target.isEmpty()==false) 
		{
			sql.append(" ").append(union).append(" (");
			
			sql.append(select).append(" A.").append(ISpace.SPACEID).append(",A.").append(ISpace.PARENTSPACEID);
			sql.append(",A.").append(ISpace.OWNER).append(",A.").append(ISpace.SUBJECT);
			sql.append(",A.").append(ISpace.DESCRIPTION).append(",A.").append(ISpace.TYPE).append(",A.").append(ISpace.CREATED)
			.append(",A.").append(ISpace.MODIFIED);
			
			sql.append(" ").append(from).append(" ").append(TABLE_SPACES).append(" as A join ").append(TABLE_SPACES);
			sql.append(" as B on B.").append(ISpace.PARENTSPACEID).append("=A.").append(ISpace.SPACEID).append(" ");
			sql.append(where).append(" B.").append(ISpace.TYPE).append("=").append(ISpace.SPACE_TYPE_COMMENT).append(" ")
			.append(and).append(" (");
			
			// The words are parsed the same way as in appendSearchCondition, but here they are
			// matched against the child comment B and not against A itself.
			String proc = SqlUtil.escape(target.toLowerCase()); boolean and = false;
			
			if (proc.contains("+")) {and = true; proc = proc.replace("+", " ");}
			
			String[] words = proc.split(" "); Iterator<String> wordEn = Arrays.asList(words).iterator();
			
			if (and)
			{
				while (wordEn.hasNext())
				{
					String word = wordEn.next();
					
					sql.append("(lower(B.").append(ISpace.SUBJECT).append(") LIKE '%").append(word).append("%' or ");
					sql.append("lower(B.").append(ISpace.DESCRIPTION).append(") LIKE '%").append(word).append("%')");
					
					if (wordEn.hasNext()) sql.append(" and ");
				}
			} else
			{
				while (wordEn.hasNext())
				{
					String word = wordEn.next();
					
					sql.append("(lower(B.").append(ISpace.SUBJECT).append(") LIKE '%").append(word).append("%' or ");
					sql.append("lower(B.").append(ISpace.DESCRIPTION).append(") LIKE '%").append(word).append("%')");
					
					if (wordEn.hasNext()) sql.append(" or ");
				}
			}
			
			sql.append(")) ");
		}
		
		// orderBy is inserted as given and applies to the whole statement, including the union
		// part when present.
		if (orderBy != null) sql.append(" order by ").append(orderBy).append(" ").append(isAsc ? "asc" : "desc"); 
		
		return sql.toString();
	}

	/**
	 * Returns every column of every space row with no filter or order.
	 */
	public List<Map<String, String>> listAllSpaces() {
		
		String sql = select + " * " + from + " " + TABLE_SPACES;
		return SqlUtil.queryRows(sql, database);
	}
	
	/**
	 * The $TYPES placeholder is replaced after the order clause has been added, so the type filter
	 * always ends up right after where.
	 */
	public List<Map<String, String>> listSpacesByTypes(Collection<Byte> types, String orderBy, boolean isAsc){
		
		StringBuilder sql = new StringBuilder();
		sql.append(select).append(" * ").append(from).append(" ").append(TABLE_SPACES).append(" ").append(where).append(" $TYPES");
			
		if (orderBy != null) sql.append(" order by ").append(orderBy).append(isAsc? " asc" : " desc");
		
		return SqlUtil.queryRows(sql.toString().replace("$TYPES", buildTypeCondition(types)), database);
	}

	/**
	 * Pages have a fixed size of 10 rows, and no order is applied.
	 */
	public IPagedResult getPagedSpacesByType(byte type) {
		StringBuilder sql = new StringBuilder();
		
		sql.append(select).append(" * ").append(from).append(" ").append(TABLE_SPACES).append(" ").append(where).append(" ");
		sql.append(ISpace.TYPE).append("=").append(type);
		
		IPagedResult entries = new PagedResult
		(database, sql.toString(), 10L);
		
		return entries;
	}
	
	/**
	 * Calendar values are turned into epoch milliseconds to compare with the bigint modified
	 * column. between includes both ends, and the newest rows come first.
	 */
	public List<Map<String, String>> listSpacesModifiedBetween(Collection<Byte> types, Calendar one, Calendar two) 
	{
		String sql = select + " * " + from+ " " + TABLE_SPACES+" "+where+" $TYPES and "+ISpace.MODIFIED;
		sql += " between $1 and $2 order by "+ISpace.MODIFIED+" desc";
		sql = sql.replace("$TYPES", buildTypeCondition(types));
		sql = sql.replace("$1", Long.toString(one.getTime().getTime()));
		sql = sql.replace("$2", Long.toString(two.getTime().getTime()));
		
		return SqlUtil.queryRows(sql, database);
	}

	/**
	 * Returns the first matching row, or an empty map when the id is unknown.
	 */
	public Map<String, String>getSpace(String sid){
		
		String sql = select + " * " +from+ " " +TABLE_SPACES+ " " +where+ " " +ISpace.SPACEID+ "= '$" +ISpace.SPACEID+ "'";
		
		sql =  sql.replace("$" + ISpace.SPACEID, SqlUtil.escape(sid));
		
		List<Map<String, String>> entries = SqlUtil.queryRows(sql, database);
		
		if (entries.isEmpty()) return new HashMap<String, String>(0);
		
		return entries.get(0);
	}
	
	// ids of spaces currently being deleted, so that nested calls for the same space return at once
	private Collection<String> deletingSpaceIds = Collections.synchronizedCollection(new HashSet<String>());
	
	/**
	 * The deleting set makes a nested call for the same id return at once, which would otherwise
	 * recurse if a service invoked below deletes the space again. The finally block clears the id
	 * even when a step fails.
	 */
	public void deleteSpace(String spaceId) {
		
		if (deletingSpaceIds.contains(spaceId)) return;
		
		deletingSpaceIds.add(spaceId);
		
		try {
			Map<String, String> space = getSpace(spaceId);
			
			// Child records are removed before the space row: options, sent records, memberships,
			// sync folders, deleted-file records, files and transfer logs.
			if (space != null && space.isEmpty()==false)
			{
				
				deleteOptions(spaceId);
				
				try
				{
					String sql = delete + " " + from + " " +TABLE_SENTSPACES;
					sql += " "+where+" "+ISpace.SPACEID+"='$" +ISpace.SPACEID+ "'";
					sql = sql.replace("$"+ISpace.SPACEID, SqlUtil.escape(spaceId));
					
					database.sqlExecute(sql);
				} catch (Exception e) {}
				
				sqlService.getMembersService().removeSpace(spaceId);
				sqlService.getFilesService().deleteAllSyncFolders(spaceId);
				sqlService.getFilesService().deleteDeletedFilesBySpace(spaceId);
				sqlService.getFilesService().deleteAllFiles(spaceId);
				sqlService.getXferLogService().deleteSpaceLogs(spaceId);
				
				String sql = delete + " " + from + " " + TABLE_SPACES+" "+where+" "+ISpace.SPACEID+"= '"+SqlUtil.escape(spaceId)+"'";
				database.sqlExecute(sql.replace("$"+ISpace.SPACEID, spaceId));
			}
		
			// The per-space store tables are released whether or not a space row was found. Each
			// store is handled in its own try block so one failure does not block the others.
			try
			{
				SqlFileRepository repo = new SqlFileRepository(sqlService, database);
				repo.doneWithTables(spaceId);
			} catch (Exception e) {}
			
			try
			{
				SqlXferLogStore repo = new SqlXferLogStore(sqlService, database);
				repo.doneWithTables(spaceId); 
				
			} catch (Exception e) {}
			
			try
			{
				SqlMessageStore repo = new SqlMessageStore(sqlService, database);
				repo.dropSpace(spaceId);
			} catch (Exception e) {}
			
		} catch (Exception e) {} finally {
			deletingSpaceIds.remove(spaceId);
		}
	}
	
	/**
	 * field is inserted as a column name without escaping or quoting, and only value and id are
	 * escaped. Exceptions are ignored, so a failed update is silent.
	 */
	public void updateSpaceField(String id, String field, String value)
	{
		try
		{
			String sql = update +" "+ TABLE_SPACES +" set "+field+"='"+SqlUtil.escape(value)+"' "+where;
			sql += " "+ISpace.SPACEID+" = '"+SqlUtil.escape(id)+"'";
			
			database.sqlExecute(sql);
			
		} catch (Exception e) {}
	}

	// a null value removes the option
	public void setOption(String sid, String option, String value) {
		
		if (value == null)
		{
			try
			{
				String sql = delete + " " +from+ " " +TABLE_OPTIONS+ " " +where+ " " +ISpace.SPACEID+ "='$" +ISpace.SPACEID+ "'"+and;
				sql = sql.replace("$" +ISpace.SPACEID, SqlUtil.escape(sid))+IPreferences.OPTION+"='"+SqlUtil.escape(option)+"'";
				
				database.sqlExecute(sql);
				
			} catch (Exception e) {} 
			
			return;
		}
		
		String ovalue = getOption(sid, option);
		
		try {
			
			String sql = null;
			
			if (ovalue == null)
			{
				sql = "insert into "+TABLE_OPTIONS;
				sql += "("+ISpace.SPACEID+","+IPreferences.OPTION+","+IPreferences.VALUE+")";
				sql += " values('"+SqlUtil.escape(sid)+"','"+SqlUtil.escape(option)+"','"+SqlUtil.escape(value)+"')";
				
			}
			else
			{
				sql = "update "+TABLE_OPTIONS+" set "+IPreferences.VALUE+"='"+SqlUtil.escape(value)+"'";
				sql += " where "+IPreferences.OPTION+"='"+SqlUtil.escape(option)+"'";
				sql += " and "+ISpace.SPACEID+"='"+SqlUtil.escape(sid)+"'";
			}
			
			database.sqlExecute(sql);
			
		} catch (Exception e) {}
	}
	
	/**
	 * Removes every option row of the space; deleteSpace calls it first.
	 */
	public void deleteOptions(String sid){
		try
		{
			
			String sql = delete + " " + from + " " +TABLE_OPTIONS+ " " +where+ " " +ISpace.SPACEID+ "= '$" +ISpace.SPACEID + "'";
			sql = sql.replace("$"+ISpace.SPACEID, SqlUtil.escape(sid));
			
			database.sqlExecute(sql);
		} catch (Exception e) {}
	}
	
	/**
	 * Builds a map from option name to value for one space. If the table holds two rows for the
	 * same option, the later row's value replaces the earlier one.
	 */
	public Map<String, String> getOptions(String sid) {
		
		try
		{
			String sql =select+" * "+from+" "+TABLE_OPTIONS+" "+where+" "+ISpace.SPACEID+"= '$" +ISpace.SPACEID+ "'";
			sql = sql.replace("$"+ISpace.SPACEID, SqlUtil.escape(sid));
			List<Map<String, String>> entries = SqlUtil.queryRows(sql, database);
			
			if (entries.isEmpty()) return new HashMap<String, String>(0);
			
			Map<String, String> values = new HashMap<String, String>();
			for (Map<String, String> set : entries) values.put(set.get(IPreferences.OPTION), set.get(IPreferences.VALUE));
			
			return values;
		} catch (Exception e) {}
		
		return new HashMap<String, String>(0);
	}
	
	/**
	 * Returns the value of the first matching row, or null when there is none or the query fails.
	 */
	public String getOption(String sid, String option){
		
		try 
		{
			String sql = select+" * "+from+" "+TABLE_OPTIONS+" "+where+" "+ISpace.SPACEID+"= '"+SqlUtil.escape(sid)+"'";
			sql += and+IPreferences.OPTION+"='"+SqlUtil.escape(option)+"'";
			
			List<Map<String, String>> entries = SqlUtil.queryRows(sql, database);
			
			if (entries.isEmpty() == false) 
				return entries.get(0).get(IPreferences.VALUE);
		} catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * Sets modified to the current time in milliseconds, which moves the space up in queries
	 * ordered by modified descending.
	 */
	public void touchSpace(String spaceId) {
		
		try
		{
			long now = System.currentTimeMillis();
			updateSpaceField(spaceId, ISpace.MODIFIED, Long.toString(now));
			
		} catch (Exception e) {}
	}
	
	// spaces (and their children) of the user's memberships not yet sent to the given device
	public List<Map<String, String>> listUnsentSpaces(String userId, String deviceId, Collection<Byte> types) {
		
		try
		{
			userId = SqlUtil.escape(userId);
			
			String sql = select+" a.*" +
			" "+from+" "+TABLE_SPACES+" as a, "+TABLE_MEMBERS+" as b ";
			
			sql += where+" (a." +ISpace.SPACEID+ "=b." +ISpace.SPACEID+ " or a."+ISpace.PARENTSPACEID+"=b."+ISpace.SPACEID+") ";
			
			sql += "and $TYPES and b." +IUser.USERID+ "='$" +IUser.USERID + "' ";
			
			sql += "and b." +IUser.DEVICEID+ "='$" +IUser.DEVICEID+ "'";
			
			sql += " and not exists (SELECT * " +from+" " +TABLE_SENTSPACES+" as c";
			
			sql += " "+where+" a." +ISpace.SPACEID+ "=c." +ISpace.SPACEID+ "";
			
			sql += " and c." +IUser.USERID+ " = '$" +IUser.USERID + "'";
			
			sql += " and c." +IUser.DEVICEID+ "='$" +IUser.DEVICEID+ "')";
			
			sql += " order by a."+ISpace.CREATED+" asc";
			
			// The types placeholder is replaced first. The user and device values are escaped
			// before they are substituted.
			sql = sql.replace("$TYPES", buildTypeCondition(types));
			sql = sql.replace("$"+IUser.USERID, userId);
			sql = sql.replace("$"+IUser.DEVICEID, SqlUtil.escape(deviceId));
			
			List<Map<String, String>> spaces = SqlUtil.queryRows(sql, database);
			
			return spaces;
			
		} catch (Exception e) {}
		
		return new ArrayList<Map<String, String>>(0);
	}
	
	/**
	 * A null device is stored as "default". The existence check stops the insert from hitting the
	 * primary key of the sent-spaces table, and an insert failure is ignored.
	 */
	public void addSentSpace(String spaceId, String userId, String deviceId) {
		
		if (deviceId == null) deviceId = "default";
		
		try 
		{
			if (isSentSpace(spaceId, userId, deviceId)) return;
		} catch (Exception e) {}
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("insert into ").append(TABLE_SENTSPACES);
		sql.append(" (").append(ISpace.SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(")");
		
		sql.append("  VALUES ('").append(SqlUtil.escape(spaceId)).append("','").append(SqlUtil.escape(userId)).append("','").append(SqlUtil.escape(deviceId)).append("')");
		
		try {database.sqlExecute(sql.toString());} catch (Exception e) {}
	}
	
	// a null device id matches any device
	public boolean isSentSpace(String spaceId, String userId, String deviceId) {
		
		// The device is compared with LIKE, so the "%" used for a null device matches any device
		// row for this space and user.
		if (deviceId == null) deviceId = "%"; else deviceId = SqlUtil.escape(deviceId);
		
		userId  = SqlUtil.escape(userId);
		
		StringBuilder sql = new StringBuilder();
		
		sql.append(select).append(" ").append(IUser.USERID).append(" "); 
		sql.append(from).append(" ").append(TABLE_SENTSPACES).append(" ").append(where);
		sql.append(" ").append(ISpace.SPACEID).append("='$").append(ISpace.SPACEID).append("' and ").append(IUser.USERID).append("='$").append(IUser.USERID).append("'");
		sql.append(" and ").append(IUser.DEVICEID).append(" LIKE '$").append(IUser.DEVICEID).append("'");

		List <Map<String, String>> spaces = SqlUtil.queryRows
		(sql.toString().replace("$"+IUser.USERID, userId).replace("$"+ISpace.SPACEID, SqlUtil.escape(spaceId)).replace("$"+IUser.DEVICEID, deviceId), database);
		
		if (spaces.isEmpty()) return false;
		
		return true;
	}
	
	/**
	 * Deletes exactly one sent record, since space, user and device together form the table's key.
	 * After that, listUnsentSpaces returns the space again for that device.
	 */
	public void removeSentSpace(String spaceId, String userId, String deviceId) {
		try
		{
			userId = SqlUtil.escape(userId);
			
			StringBuilder sql = new StringBuilder();
			sql.append(delete).append(" ").append(from).append(" ").append(TABLE_SENTSPACES).append(" ").append(where);
			sql.append(" ").append(ISpace.SPACEID).append("='$").append(ISpace.SPACEID).append("' and ").append(IUser.USERID).append("='$").append(IUser.USERID).append("'");
			sql.append(" and ").append(IUser.DEVICEID).append("='$").append(IUser.DEVICEID).append("'");
			
			database.sqlExecute(sql.toString().replace("$"+ISpace.SPACEID, SqlUtil.escape(spaceId)).replace("$"+IUser.USERID, userId).replace("$"+IUser.DEVICEID, SqlUtil.escape(deviceId)));
			
		} catch (Exception e) {}
	}

	/**
	 * Counts the direct children of the space whose type is the comment type. Returns 0 when there
	 * are none or when the query fails.
	 */
	public int countComments(String spaceId){
		
		try 
		{
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" count(").append(TABLE_SPACES+"."+ISpace.SPACEID).append(") "); 
			sql.append(from).append(" ").append(TABLE_SPACES).append(" ").append(where).append(" ");
			sql.append(TABLE_SPACES+"."+ISpace.PARENTSPACEID).append("='$").append(ISpace.SPACEID).append("' and");
			sql.append(" ").append(TABLE_SPACES+"."+ISpace.TYPE).append("=").append(SPACE_TYPE_COMMENT);
			
			return database.sqlRecordCount(sql.toString().replace("$"+ISpace.SPACEID, SqlUtil.escape(spaceId)));
			
		} catch (Exception e) {}
		return 0;
	}
	
	/**
	 * Counts spaces of the given types that have an option row named by IMessage.STATUS_READ with
	 * the text value 'false'. Unlike most methods here, database exceptions reach the caller.
	 */
	public int countUnread(Collection<Byte> types){
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("select count(*) from ").append(TABLE_SPACES).append(" where ");
		sql.append(buildTypeCondition(types)).append(" and exists(");
		sql.append("select * from ").append(TABLE_OPTIONS).append(" where ");
		sql.append(IPreferences.OPTION).append("='").append(IMessage.STATUS_READ).append("' and ");
		sql.append(IPreferences.VALUE).append("='false' and ").append(TABLE_SPACES).append(".").append(ISpace.SPACEID);
		sql.append("=").append(TABLE_OPTIONS).append(".").append(ISpace.SPACEID).append(")");
		
		return database.sqlRecordCount(sql.toString());
	}
	
	/**
	 * Joins equality tests with "and" inside parentheses; keys are used as column names without
	 * escaping. For example, {owner=x, type=2} gives "(owner='x' and type='2')" in the map's
	 * iteration order. An empty map gives an empty string.
	 */
	private static String buildConditions(Map<String, String> conditions) {
		
		StringBuilder sql = new StringBuilder();
		
		if (conditions.isEmpty() == false)
		{
			Iterator<String> keys = conditions.keySet().iterator();
			
			sql.append("(");
			
			while (keys.hasNext())
			{
				String key = keys.next();
				
				sql.append(key).append("='").append(SqlUtil.escape(conditions.get(key))).append("'");
				
				if (keys.hasNext()) sql.append(" and ");
			}
			
			sql.append(")");
		}
		
		return sql.toString();
	}
	
	/**
	 * Builds an "or" list of type equalities in parentheses, so types {1, 3} give "(type=1 or
	 * type=3)", using the column name from ISpace.TYPE.
	 */
	private static String buildTypeCondition(Collection<Byte> types){
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("(");
		
		Iterator<Byte> enumerator = types.iterator();
		
		while (enumerator.hasNext())
		{
			sql.append(ISpace.TYPE).append("=").append(enumerator.next());
			
			
			if (enumerator.hasNext()) sql.append(" or ");
		}
		
		sql.append(")");
		
		return sql.toString();
	}
	
	// words separated by '+' must all match, words separated by spaces may match any
	private static void appendSearchCondition(StringBuilder sql, String target) {
		
		String proc = SqlUtil.escape(target.toLowerCase()); boolean and = false;
		
		if (proc.contains("+")) {and = true; proc = proc.replace("+", " ");}
		
		String[] words = proc.split(" "); Iterator<String> wordEn = Arrays.asList(words).iterator();
		
		sql.append("(");
		if (and)
		{
			while (wordEn.hasNext())
			{
				String word = wordEn.next();
				
				sql.append("(lower(").append(ISpace.SUBJECT).append(") LIKE '%").append(word).append("%' or ");
				sql.append("lower(").append(ISpace.DESCRIPTION).append(") LIKE '%").append(word).append("%')");
				
				if (wordEn.hasNext()) sql.append(" and ");
			}
		} else
		{
			while (wordEn.hasNext())
			{
				String word = wordEn.next();
				
				sql.append("(lower(").append(ISpace.SUBJECT).append(") LIKE '%").append(word).append("%' or ");
				sql.append("lower(").append(ISpace.DESCRIPTION).append(") LIKE '%").append(word).append("%')");
				
				if (wordEn.hasNext()) sql.append(" or ");
			}
		}
		sql.append(")");
	}
}
