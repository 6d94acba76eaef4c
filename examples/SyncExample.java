import com.eltefen.dbmsstruct.DbUtils;
import com.eltefen.dbmsstruct.model.DBMSStructureSynchronizer;
import com.eltefen.dbmsstruct.model.DatabaseInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;

/**
 * Brings a database up to a structure that the CLI dumped to JSON.
 * Usage: java -cp target/dbmsstruct-1.0-SNAPSHOT.jar examples/SyncExample.java url database user password structure.json [tag ...]
 */
public class SyncExample {

    /**
     * Arguments are url, database, user, password, structure file, then any tags; args[1] names
     * both the database to connect to and the schema being synchronized.
     */
    public static void main(String... args) throws Exception {
        try (Connection connection = DbUtils.getConnection(args[0], args[1], args[2], args[3]);
             InputStream structure = new FileInputStream(args[4])) {
            new DBMSStructureSynchronizer(connection, args[1], structure)
                    .synchronize(Arrays.copyOfRange(args, 5, args.length));

            // Reads through the same connection after synchronize, so the printed lists show the
            // result.
            DatabaseInfo info = new DatabaseInfo(connection, args[1]);
            System.out.println("Tables: " + info.listTableNames());
            System.out.println("Procedures: " + info.listRoutineNames());
        }
    }
}
