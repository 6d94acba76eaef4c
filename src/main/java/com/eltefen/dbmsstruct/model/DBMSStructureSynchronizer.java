/*
 * Loads a reference database structure from JSON with Gson and brings a live database in line with
 * it. synchronize selects the reference tables and routines, optionally filtered by tags. It
 * creates missing tables, ordering them so that referenced tables come first, and then adds
 * missing columns to every selected table. It drops and re-creates routines whose definition text
 * differs. One static lock serialises every synchronize call across all instances. Two overridable
 * hooks read and store a version string so that a run can be skipped when the database already
 * reports the reference version.
 */
package com.eltefen.dbmsstruct.model;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBMSStructureSynchronizer extends DatabaseContext {
    private static final Logger logger = LoggerFactory.getLogger(DBMSStructureSynchronizer.class);
    /**
     * Static, so two synchronizers on different connections still cannot synchronize at the same
     * time.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static final Gson gson = new Gson();

    private final DatabaseStructure referenceStructure;


    public DBMSStructureSynchronizer(Connection connection, String dataBaseName, DatabaseStructure referenceStructure) {
        super(connection, dataBaseName);
        this.referenceStructure = referenceStructure;
    }

    /**
     * Parsing happens before the superclass is set up; an I/O or parse failure surfaces as a
     * RuntimeException wrapping the cause.
     */
    public DBMSStructureSynchronizer(Connection connection, String dataBaseName, InputStream structTxt) {
        this(connection, dataBaseName, loadStructure(structTxt));
    }

    public DBMSStructureSynchronizer(Connection connection, String dataBaseName, String structTxt) {
        this(connection, dataBaseName, loadStructure(new StringReader(structTxt)));
    }

    /**
     * Input is decoded as UTF-8, and closing the reader in try-with-resources also closes the
     * caller's stream.
     */
    private static final DatabaseStructure loadStructure(InputStream input) {
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return loadStructure(reader);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Any failure, including malformed JSON, is rethrown unchecked, so the constructors never
     * declare checked exceptions.
     */
    private static final DatabaseStructure loadStructure(Reader reader) {
        try (BufferedReader buffer = new BufferedReader(reader)) {
            return gson.fromJson(buffer, DatabaseStructure.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The default returns null, which never equals a non-blank reference version, so the early
     * return in synchronize never fires unless a subclass overrides this.
     */
    protected String tryGetDBVersion(List<String> tags) throws Exception {
        return null;
    }

    /**
     * Called only after tables and routines were synchronized without an exception; any exception
     * it throws is swallowed by synchronize.
     */
    protected void trySetDBVersion(List<String> tags, String version) throws Exception {
        // can be overridden
    }

    /**
     * Keeps items sharing at least one tag with the filter, in their original order; the break
     * adds an item once even when several tags match. Example: filter [a, b] and item tags [b, a]
     * adds the item once. An empty filter yields an empty list, which is why synchronize uses the
     * full lists instead when no tags are given.
     */
    private <T extends WithCommentTags> List<T> listWithTags(List<T> list, List<String> tags) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            List<String> itemTags = item.getTags();
            for (String tag : tags) {
                if (itemTags.contains(tag)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    public Map<String, String> getDBVariables() throws Exception {
        DatabaseInfo dbInfo = new DatabaseInfo(this);
        return dbInfo.getDBVariables();
    }

    public void synchronize(String... dbTags) {
        synchronize(Arrays.asList(dbTags));
    }

    /**
     * Create-only pass: objects whose name is already in dbObjNames are left untouched even if
     * their definition differs. Names are matched exactly and case-sensitively via List.contains.
     */
    private <T extends WithSQLDefinition & DbObject> void syncDBObjects(DatabaseInfo dbInfo, List<T> claimedObjs, List<String> dbObjNames) throws Exception {
        List<T> forCreate = new ArrayList<>();
        for (T obj : claimedObjs) {
            if (!dbObjNames.contains(obj.getName()))
                forCreate.add(obj);
        }
        for (T obj : forCreate) {
            logger.info("Creating '{}' ...", obj.getName());
            dbInfo.createDbObject(obj);
        }
    }

    /**
     * Objects are matched by exact name. An existing object is recreated only when
     * recreateIfChanged is set, the database object supports dropping, and the trimmed definitions
     * differ ignoring case. Objects that cannot be dropped keep their old definition.
     */
    private <T extends WithSQLDefinition & DbObject> void syncDBObjects(DatabaseInfo dbInfo, boolean recreateIfChanged, List<T> claimedObjs, List<T> dbObjs) throws Exception {
        List<T> forRecreate = new ArrayList<>();
        List<T> forCreate = new ArrayList<>();
        for (T claimedObj : claimedObjs) {
            T dbObj = dbObjs.stream().filter(p -> StringUtils.equals(claimedObj.getName(), p.getName())).findFirst().orElse(null);
            if (dbObj == null) {
                forCreate.add(claimedObj);
            } else if (recreateIfChanged && dbObj instanceof WithSQLDropDefinition) {
                if (!StringUtils.equalsIgnoreCase(dbObj.getSQLDefinition().trim(), claimedObj.getSQLDefinition().trim())) {
                    forRecreate.add(dbObj);
                    forCreate.add(claimedObj);
                }
            }
        }
        // All drops run before any creation, so a changed object is removed before its replacement
        // with the same name is created.
        if (!forRecreate.isEmpty()) {
            for (T obj : forRecreate) {
                logger.info("Drop '{}' ...", obj.getName());
                dbInfo.dropDbObject((WithSQLDropDefinition) obj);
            }
        }
        if (!forCreate.isEmpty()) {
            for (T obj : forCreate) {
                logger.info("Creating '{}' ...", obj.getName());
                dbInfo.createDbObject(obj);
            }
        }
    }

    /**
     * Only adds missing columns; existing columns are never altered or removed, and extra database
     * columns stay. Each missing column is paired with the claimed column just before it (null for
     * the first) as its position anchor.
     */
    private void syncTableStruct(DatabaseInfo dbInfo, Table claimedTable, Table dbTable) throws Exception {
        List<Pair<Column, Column>> forAdd = new ArrayList<>();
        List<Column> claimedColumns = claimedTable.getColumns();
        List<Column> dbColumns = dbTable.getColumns();
        Column prev = null;
        for (Column c : claimedColumns) {
            boolean found = false;
            for (Column dbc : dbColumns) {
                if (StringUtils.equals(c.getName(), dbc.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                forAdd.add(Pair.of(c, prev));
            }
            // prev follows the claimed order, not the database order. Example: claimed [id, name,
            // age] against database [id, age] adds name with anchor id. A run of missing columns
            // still works because each is added before the next one uses it as its anchor.
            prev = c;
        }

        if (!forAdd.isEmpty()) {
            for (Pair<Column, Column> pair : forAdd) {
                logger.info("Adding '{}' to '{}' ...", pair.getLeft().getName(), dbTable.getName());
                dbInfo.addColumn(dbTable, pair.getLeft(), pair.getRight());
            }
        }
    }

    /**
     * Expects every selected table to exist already, so it must run after the table-creation pass;
     * a missing table aborts the rest of synchronize.
     */
    private void syncTablesStruct(DatabaseInfo dbInfo, List<Table> claimedTables, List<String> dbTables) throws Exception {
        for (Table claimedTable : claimedTables) {
            if (dbTables.contains(claimedTable.getName())) {
                Table dbTable = dbInfo.loadTable(claimedTable.getName(), false);
                syncTableStruct(dbInfo, claimedTable, dbTable);
            } else {
                throw new IllegalStateException("Table '" + claimedTable.getName() + "' not found.");
            }
        }
    }

    public void synchronize(List<String> dbTags) {
        lock.lock();
        try {
            // Skips the whole run when the hook reports exactly the reference version; a failing
            // hook is ignored and the full synchronization proceeds.
            if (!Objects.isNull(referenceStructure.getDbVersion()) && !StringUtils.isBlank(referenceStructure.getDbVersion())) {
                try {
                    String dbVersion = tryGetDBVersion(dbTags);
                    if (!Objects.isNull(referenceStructure.getDbVersion()) && !StringUtils.isBlank(referenceStructure.getDbVersion())) {
                        if (StringUtils.equals(dbVersion, referenceStructure.getDbVersion())) {
                            return;
                        }
                    }
                } catch (Exception ex1) {
                    /** ignore **/
                }
            }

            DatabaseInfo dbInfo = new DatabaseInfo(this);

            // Copied because the list is sorted below and must not reorder the reference
            // structure's own list; null or empty tags select every table.
            List<Table> claimedTables = (Objects.isNull(dbTags) || dbTags.isEmpty()) ? new ArrayList<>(referenceStructure.getTables()) : listWithTags(referenceStructure.getTables(), dbTags);
            // a referenced table comes before the tables that reference it
            Map<String, Integer> depths = new HashMap<>();
            // One pass per table is enough for chains up to the table count. Depth is 1 plus the
            // deepest referenced table, self-references are ignored, and a table with no
            // constraints is 0. Example: A has no constraints, so it gets 0; B references A and
            // gets 1; C references B and gets 2. A referenced table outside the selection counts
            // as 0, giving its referrer depth 1.
            for (int pass = 0; pass < claimedTables.size(); pass++) {
                for (Table table : claimedTables) {
                    depths.put(table.getName(), table.getConstrains().stream()
                            .filter(c -> !StringUtils.equals(c.getReferenceTable(), table.getName()))
                            .mapToInt(c -> depths.getOrDefault(c.getReferenceTable(), 0) + 1).max().orElse(0));
                }
            }
            // depths holds every selected name, so get never returns null here. Equal depths are
            // broken by name when neither table has constraints, otherwise by constraint count and
            // then constraint names pairwise. This makes the creation order stable between runs.
            claimedTables.sort((t1, t2) -> {
                if (t1 == t2) return 0;
                int ret = Integer.compare(depths.get(t1.getName()), depths.get(t2.getName()));
                if (ret != 0) return ret;
                List<Constrain> cons1 = t1.getConstrains();
                List<Constrain> cons2 = t2.getConstrains();
                if (cons1.isEmpty() && cons2.isEmpty()) {
                    return StringUtils.compare(t1.getName(), t2.getName());
                }
                ret = Integer.compare(cons1.size(), cons2.size());
                if (ret != 0) return ret;
                for (int i = 0; i < cons1.size(); i++) {
                    ret = StringUtils.compare(cons1.get(i).getName(), cons2.get(i).getName());
                    if (ret != 0)
                        return ret;
                }
                return 0;
            });
            // Table names are fetched again for the structure pass so that tables created just
            // before are found rather than reported as missing.
            syncDBObjects(dbInfo, claimedTables, dbInfo.listTableNames());
            syncTablesStruct(dbInfo, claimedTables, dbInfo.listTableNames());

            // Routines are not sorted, so the reference list is passed directly; they are
            // recreated when their definition text changed.
            List<Routine> claimedRoutines = (Objects.isNull(dbTags) || dbTags.isEmpty()) ? referenceStructure.getRoutines() : listWithTags(referenceStructure.getRoutines(), dbTags);
            syncDBObjects(dbInfo, true, claimedRoutines, dbInfo.loadRoutines());

            // Reached only when every earlier step succeeded, because any exception jumps to the
            // outer catch, so a partial run never records the new version.
            if (!Objects.isNull(referenceStructure.getDbVersion()) && !StringUtils.isBlank(referenceStructure.getDbVersion())) {
                try {
                    trySetDBVersion(dbTags, referenceStructure.getDbVersion());
                } catch (Exception ex2) {
                    /** ignore **/

                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown: callers of synchronize get no signal that it
            // failed.
            logger.error("DBMS structure error:", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Delegates the row writing to backupTableData and returns its result. Both buffers are 16
     * MiB. Closing the writer flushes it and also closes the caller's output stream.
     */
    public long dump(String tableName, OutputStream outputStream) throws Exception {
        DatabaseInfo dbInfo = new DatabaseInfo(this);

        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 16_777_216);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bufferedOutputStream, StandardCharsets.UTF_8);
                BufferedWriter writer = new BufferedWriter(outputStreamWriter, 16_777_216)) {
            Table table = dbInfo.loadTable(tableName, false);
            return dbInfo.backupTableData(getConnection(), table, writer);
        }
    }

    /**
     * Lists every reference table in stored order, ignoring tags and the live database.
     */
    public List<String> getStructTableNames() {
        List<String> tableNames = new ArrayList<>();
        for (Table table : referenceStructure.getTables()) {
            tableNames.add(table.getName());
        }
        return tableNames;
    }
}
