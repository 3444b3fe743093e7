/*
 * Names the columns of file, deleted-file and sync-folder rows, which serve as keys of the row
 * maps the store returns. It lists the six transfer statuses and declares the file store of a
 * space. Lookups return one row as a map and lists return all rows. Paged calls return an
 * IPagedResult, read with next until NoNextPageException.
 */
package com.eldanex.base.service;

import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

/**
 * Column names and statuses of files, and the file store of a space.
 */
public interface IFile {
    String FILEID = "FILEID";
    String FILENAME = "FILENAME";
    String SIZE = "SIZE";
    String SIZE_COMPRESSED = "SIZE_COMPRESSED";
    String URI = "URI";
    String URIID = "URIID";
    String PARENTURIID = "PARENTURIID";
    String FOLDERID = "FOLDERID";
    String COUNT = "COUNT";
    String OWNER = "OWNER";
    String STATUS = "STATUS";
    String CREATED = "CREATED";
    String MODIFIED = "MODIFIED";

    /**
     * The tests show FileStatusStore refusing a status outside these six, such as 9.
     */
    byte FILE_STATUS_PENDING_SEND = 1;
    byte FILE_STATUS_PENDING_RECEIVE = 2;
    byte FILE_STATUS_SENT = 3;
    byte FILE_STATUS_RECEIVED = 4;
    byte FILE_STATUS_SEND_FAILED = 5;
    byte FILE_STATUS_RECEIVE_FAILED = 6;

    /**
     * Returns false when the file id already exists in the space. Inserting with
     * FILE_STATUS_PENDING_SEND also clears that file's transfer log records, as FilesTest shows.
     */
    boolean insertFile(String spaceId, String fileId, String fileName, long size, String uri, long creation, long modified, String owner, byte status);
    void updateFileField(String spaceId, String fileId, String fileField, String fileFieldVal);
    void deleteFile(String spaceId, String fileId);
    void deleteAllFiles(String spaceId);
    IPagedResult listFiles(String spaceId, long pageSize, String orderByColumn, boolean asc);
    List<Map<String, String>> listFilesOrdered(String spaceId, String orderByColumn, boolean asc);
    /**
     * parentFolderUriId is the name-based UUID of the parent folder's absolute path, built in
     * FilesTest.
     */
    IPagedResult listChildFiles(String spaceId, String parentFolderUriId, int pageSize);
    int countFiles(String spaceId);
    IPagedResult listSubspaceFiles(String spaceId, long pageSize, boolean asc);
    Map<String, String> findFileByUri(String spaceId, String uri);
    /**
     * where names the column to match, such as FILEID or URI, and fileId is the value sought in
     * that column.
     */
    Map<String, String> findFileByColumn(String spaceId, String where, String fileId);
    void insertDeletedFile(String spaceId, String fileId, String deviceId, long creation);
    void deleteDeletedFilesBySpace(String spaceId);
    void deleteDeletedFile(String spaceId, String fileId, String deviceId);
    IPagedResult listDeletedFilesByDevice(String deviceId, int pageSize);
    IPagedResult listDeletedFilesBySpace(String spaceId, int pageSize);
    Map<String, String> findDeletedFile(String spaceId, String fileId);
    void insertSyncFolder(String spaceId, String folderId, String uri, long count, long size, long modified, byte status);
    void deleteAllSyncFolders(String spaceId);
    void deleteSyncFolder(String spaceId, String folderId);
    void updateSyncFolder(String spaceId, String folderId, Map<String, Object> fileParams);
    List<Map<String, String>> listChildSyncFolders(String spaceId, String parentURI);
    Map<String, String> findSyncFolder(String spaceId, String folderId);
    Map<String, String> findSyncFolderByStatus(String spaceId, byte status);
    IPagedResult listSyncFoldersByStatus(String spaceId, byte status);
    IPagedResult listSyncFolders(String spaceId);
    /**
     * The pattern matches part of the name: ".txt" finds plan.txt and notes.txt.
     */
    IPagedResult searchFilesByName(String spaceId, String fileNamePattern, long pageSize) throws Exception;
}
