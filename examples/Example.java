/*
 * Builds every store over one in-memory H2 database named by the JDBC URL, writes a conversation
 * space team owned by ann, her laptop as member device, file f1 and the THEME preference, then
 * reads each back through the same stores and prints it; the stores share the database because one
 * SqlService creates them all.
 */
import com.eldanex.base.impl.DatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.persistence.sql.impl.SqlService;

/**
 * Opens an in-memory database, stores a conversation with one member device, a file and a preference,
 * and prints them back from the database.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SqlService sql = new SqlService(new DatabaseService("jdbc:h2:mem:example"));

        sql.getSpacesService().addSpace(null, "team", "ann@example.org", "Team talk", "plans", ISpace.SPACE_TYPE_CONVERSATION, 1000L);
        sql.getMembersService().addMember("team", "ann@example.org", "laptop");
        sql.getFilesService().insertFile("team", "f1", "plan.txt", 42, "/docs/plan.txt", 0, 2000L, "ann@example.org", IFile.FILE_STATUS_SENT);
        sql.getPreferencesService().setPref("THEME", "dark");

        System.out.println("space:      " + sql.getSpacesService().getSpace("team"));
        System.out.println("members:    " + sql.getMembersService().getSpaceMembers("team"));
        // Files come back ordered by FILENAME, ascending.
        System.out.println("files:      " + sql.getFilesService().listFilesOrdered("team", IFile.FILENAME, true));
        System.out.println("preference: THEME=" + sql.getPreferencesService().getPref("THEME", null));
    }
}
