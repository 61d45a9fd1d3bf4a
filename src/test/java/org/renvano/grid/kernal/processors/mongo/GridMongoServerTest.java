/*
 * One node is started from config/mongo-node.xml for the whole class. Its Mongo server listens on
 * a free port and uses a small range size. All tests share one static client and the database
 * "test". Each test writes to its own collection name, so the tests do not depend on their order.
 * Most assertions compare the driver's rendering of replies, so field order and number types (such
 * as 3.0 where JavaScript summed values) are part of what is checked. The metrics and range tests
 * reach the same node as "mongo-node", which is the grid name the configuration file gives it.
 * stopWithWaitWhileClientConnected starts and stops a second node of its own.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.LazyDBDecoder;
import com.mongodb.MapReduceCommand;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import org.bson.types.BSONTimestamp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridFactory;
import org.renvano.grid.kernal.GridTestLicence;
import org.renvano.grid.mongo.GridMongo;
import org.renvano.grid.mongo.GridMongoCollectionMetrics;
import org.renvano.grid.mongo.GridMongoConfigurationAdapter;
import org.renvano.grid.mongo.GridMongoDatabaseMetrics;
import org.renvano.grid.mongo.GridMongoExecutionMetrics;

import static org.junit.Assert.*;

/**
 * The Mongo wire-protocol server of a node started from config/mongo-node.xml, driven by the Mongo Java driver:
 * one test per command family, then the rules they rest on.
 */
public class GridMongoServerTest {
    /** Range size of the node (small, so that a collection grows past one range). */
    private static final int RANGE_SIZE = 10;

    /**
     * Shared by every test; it is created in startNode and closed in stopNode.
     */
    private static MongoClient client;

    private static DB db;

    /**
     * The test licence is installed before the node starts, because the node is started with it in
     * place.
     */
    @BeforeClass public static void startNode() throws Exception {
        GridTestLicence.install();

        client = startMongoNode(null);

        db = client.getDB("test");
    }

    /**
     * @param gridName Grid name, or {@code null} for the configuration's.
     * @return Client of a node started from config/mongo-node.xml, its Mongo server on a free port.
     */
    private static MongoClient startMongoNode(String gridName) throws Exception {
        // The same file is loaded on each call, so a second node differs only by the grid name and
        // port set here.
        GridConfiguration cfg = GridFactory.loadConfiguration("config/mongo-node.xml");

        if (gridName != null)
            cfg.setGridName(gridName);

        GridMongoConfigurationAdapter mongoCfg = (GridMongoConfigurationAdapter)cfg.getMongoConfiguration();

        // The OS picks a free port; the socket is closed at once so that the node can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            mongoCfg.setServerPort(s.getLocalPort());
        }

        mongoCfg.setRangeSize(RANGE_SIZE);

        // The node is started before the client is built, so the server is listening when the
        // driver connects.
        GridFactory.start(cfg);

        // One connection, so that an error reply is followed by requests on the same connection.
        return new MongoClient(new ServerAddress("127.0.0.1", mongoCfg.getServerPort()),
            MongoClientOptions.builder().connectionsPerHost(1).connectTimeout(5000).socketTimeout(20000).build());
    }

    @AfterClass public static void stopNode() {
        // client stays null if startNode failed before the node came up.
        if (client != null)
            client.close();

        GridFactory.stopAll(true);

        GridTestLicence.uninstall();
    }

    /** @return Collection filled with {@code _id: i, n: i, g: i % 3, tags: ["t" + i % 2, "b"]} for i below cnt. */
    private static DBCollection fill(String name, int cnt) {
        // For example, i = 4 gives g = 1 and tags ["t0", "b"]. All documents are sent in one
        // insert call.
        DBCollection col = db.getCollection(name);

        List<DBObject> docs = new ArrayList<>();

        for (int i = 0; i < cnt; i++)
            docs.add(new BasicDBObject("_id", i).append("n", i).append("g", i % 3)
                .append("tags", Arrays.asList("t" + i % 2, "b")));

        col.insert(docs);

        return col;
    }

    /** @return IDs of the documents the query finds, in order. */
    private static List<Object> ids(DBCollection col, DBObject qry) {
        List<Object> res = new ArrayList<>();

        // The sort on _id makes the result order fixed, whatever order the server returns.
        for (DBObject o : col.find(qry).sort(new BasicDBObject("_id", 1)))
            res.add(o.get("_id"));

        return res;
    }

    @Test public void insertFindCount() {
        // g = 1 means n % 3 == 1. Going down from 298 that is 298, 295, 292, 289, 286. Skip 2 and
        // limit 3 leave 292, 289, 286. The projection keeps n, and _id comes back as well.
        DBCollection col = fill("find", 300);

        // Filter, projection, sort, skip and limit.
        List<DBObject> page = col.find(new BasicDBObject("g", 1), new BasicDBObject("n", 1))
            .sort(new BasicDBObject("n", -1)).skip(2).limit(3).toArray();

        assertEquals("[{ \"_id\" : 292 , \"n\" : 292}, { \"_id\" : 289 , \"n\" : 289}, { \"_id\" : 286 , \"n\" : 286}]",
            page.toString());

        // A cursor of small batches reads the rest with getMore.
        DBCursor cur = col.find().batchSize(7);

        // After the first batch the server keeps a cursor open, so its id is not 0. The loop below
        // can then only finish by fetching further batches.
        cur.next();

        assertTrue(cur.getCursorId() != 0);

        // Starts at 1 for the document read before the loop.
        int cnt = 1;

        while (cur.hasNext()) {
            cur.next();

            cnt++;
        }

        assertEquals(300, cnt);

        assertEquals(300, col.count());
        // Of n from 0 to 299, those from 200 to 299 make 100.
        assertEquals(100, col.count(new BasicDBObject("n", new BasicDBObject("$gte", 200))));
    }

    @Test public void updateAndRemove() {
        DBCollection col = fill("upd", 3);

        // Document 1 starts with n = 1 and tags ["t1", "b"]. $inc makes n 6, $push appends "c",
        // and the new field x goes after the existing ones.
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("x", "y"))
            .append("$inc", new BasicDBObject("n", 5)).append("$push", new BasicDBObject("tags", "c")));

        assertEquals("{ \"_id\" : 1 , \"n\" : 6 , \"g\" : 1 , \"tags\" : [ \"t1\" , \"b\" , \"c\"] , \"x\" : \"y\"}",
            col.findOne(new BasicDBObject("_id", 1)).toString());

        // Upsert of a document that is not there inserts it.
        col.update(new BasicDBObject("_id", 10), new BasicDBObject("$set", new BasicDBObject("n", 10)), true, false);

        assertEquals(10, col.findOne(new BasicDBObject("_id", 10)).get("n"));

        // Removes _id 1 (n is now 6) and the upserted _id 10, which leaves 0 and 2.
        col.remove(new BasicDBObject("n", new BasicDBObject("$gt", 5)));

        assertEquals(Arrays.<Object>asList(0, 2), ids(col, new BasicDBObject()));
    }

    @Test public void indexAndPlan() {
        DBCollection col = fill("idx", 50);

        // Without an index on n the query scans the collection.
        assertEquals("Basic cursor", col.find(new BasicDBObject("n", 7)).explain().get("cursor"));

        col.createIndex(new BasicDBObject("n", 1));

        // Entry 0 is the _id index, so the new index is entry 1.
        assertEquals("n_1", col.getIndexInfo().get(1).get("name"));

        // The plan takes the index over the full scan, for a point and for a range.
        assertEquals("AVL tree cursor n_1", col.find(new BasicDBObject("n", 7)).explain().get("cursor"));
        assertEquals("AVL tree cursor n_1",
            col.find(new BasicDBObject("n", new BasicDBObject("$gt", 45))).explain().get("cursor"));

        assertEquals(Arrays.<Object>asList(46, 47, 48, 49), ids(col, new BasicDBObject("n", new BasicDBObject("$gt", 45))));

        // An index made the shard key of a new collection is kept, with _id's, when all indexes are dropped.
        DBCollection shd = db.getCollection("shd");

        shd.createIndex(new BasicDBObject("n", 1));

        db.command(new BasicDBObject("shardCollection", "test.shd").append("key", new BasicDBObject("n", 1)))
            .throwOnError();

        shd.dropIndexes();

        // The two kept indexes are _id's and n_1, the shard key.
        assertEquals(2, shd.getIndexInfo().size());
    }

    @Test public void distinctGroupAggregate() {
        DBCollection col = fill("agg", 10);

        assertEquals("[ 0 , 1 , 2]", col.distinct("g").toString());

        // The condition keeps n 0 to 5. Group 0 sums 0 + 3 = 3, group 1 sums 1 + 4 = 5, and group
        // 2 sums 2 + 5 = 7. The sums come back as doubles from the JavaScript reduce.
        DBObject grp = col.group(new BasicDBObject("g", 1), new BasicDBObject("n", new BasicDBObject("$lt", 6)),
            new BasicDBObject("c", 0), "function(o, p) { p.c += o.n; }");

        assertEquals("[ { \"g\" : 0 , \"c\" : 3.0} , { \"g\" : 1 , \"c\" : 5.0} , { \"g\" : 2 , \"c\" : 7.0}]", grp.toString());

        Iterable<DBObject> res = col.aggregate(Arrays.<DBObject>asList(
            new BasicDBObject("$match", new BasicDBObject("n", new BasicDBObject("$lt", 4))),
            new BasicDBObject("$unwind", "$tags"),
            new BasicDBObject("$group", new BasicDBObject("_id", "$tags").append("total", new BasicDBObject("$sum", "$n"))),
            new BasicDBObject("$sort", new BasicDBObject("_id", -1)),
            new BasicDBObject("$project", new BasicDBObject("total", 1)))).results();

        // n < 4 keeps 0 to 3. "t0" (0 and 2) totals 2, "t1" (1 and 3) totals 4, and "b" totals 6.
        // The sort by _id descending gives t1, t0, b.
        assertEquals("[ { \"_id\" : \"t1\" , \"total\" : 4} , { \"_id\" : \"t0\" , \"total\" : 2} , " +
            "{ \"_id\" : \"b\" , \"total\" : 6}]", res.toString());
    }

    @Test public void findAndModify() {
        DBCollection col = fill("fam", 3);

        // The arguments are query, fields, sort, remove, update, returnNew and upsert. With
        // returnNew set, the reply shows n after the increment: 2 + 10 = 12.
        DBObject res = col.findAndModify(new BasicDBObject("_id", 2), null, null, false,
            new BasicDBObject("$inc", new BasicDBObject("n", 10)), true, false);

        assertEquals(12, res.get("n"));
        assertEquals(12, col.findOne(new BasicDBObject("_id", 2)).get("n"));

        // The remove flag is true, so _id 0 is deleted.
        col.findAndModify(new BasicDBObject("_id", 0), null, null, true, null, false, false);

        assertEquals(Arrays.<Object>asList(1, 2), ids(col, new BasicDBObject()));
    }

    @Test public void whereAndMapReduce() {
        DBCollection col = fill("js", 9);

        // Only n = 4 and n = 5 satisfy the script.
        assertEquals(Arrays.<Object>asList(4, 5), ids(col, new BasicDBObject("$where", "this.n > 3 && this.n < 6")));

        Iterable<DBObject> res = col.mapReduce("function() { emit(this.g, this.n); }",
            "function(k, v) { var s = 0; for (var i = 0; i < v.length; i++) s += v[i]; return s; }", null,
            MapReduceCommand.OutputType.INLINE, new BasicDBObject("n", new BasicDBObject("$lt", 6))).results();

        List<String> vals = new ArrayList<>();

        for (DBObject o : res)
            vals.add(o.get("_id") + "=" + o.get("value"));

        // The inline results are sorted here, so the assertion does not depend on the order the
        // server returns them.
        java.util.Collections.sort(vals);

        assertEquals("[0=3.0, 1=5.0, 2=7.0]", vals.toString());
    }

    @Test public void mapReduceScopeStaysWithItsJob() {
        DBCollection col = fill("mrscope", 3);

        MapReduceCommand cmd = new MapReduceCommand(col, "function() { emit(this._id, this.n * factor); }",
            "function(k, v) { return v[0]; }", null, MapReduceCommand.OutputType.INLINE, null);

        // factor is the string "10". JavaScript converts it in this.n * factor, so the values
        // become 0, 10 and 20.
        cmd.setScope(java.util.Collections.<String, Object>singletonMap("factor", "10"));

        List<String> vals = new ArrayList<>();

        for (DBObject o : col.mapReduce(cmd).results())
            vals.add(o.get("_id") + "=" + o.get("value"));

        java.util.Collections.sort(vals);

        assertEquals("[0=0.0, 1=10.0, 2=20.0]", vals.toString());

        // A later script does not see the scope of the map-reduce.
        assertEquals(Arrays.<Object>asList(0, 1, 2), ids(col, new BasicDBObject("$where", "typeof factor == 'undefined'")));
    }

    @Test public void listAndDrop() {
        DB other = client.getDB("other");

        other.getCollection("a").insert(new BasicDBObject("_id", 1));
        other.getCollection("b").insert(new BasicDBObject("_id", 1));

        assertTrue(client.getDatabaseNames().contains("other"));

        // Dropping one collection leaves the other, and the database stays listed until
        // dropDatabase.
        other.getCollection("a").drop();

        assertFalse(other.getCollectionNames().contains("a"));
        assertTrue(other.getCollectionNames().contains("b"));

        other.dropDatabase();

        assertFalse(client.getDatabaseNames().contains("other"));
    }

    @Test public void errorsKeepConnection() {
        DBCollection col = fill("err", 2);

        // With one connection per host (see startMongoNode), the count and ping below go over the
        // same connection that carried both errors.
        try {
            db.command(new BasicDBObject("noSuchCommand", 1));

            fail();
        }
        catch (MongoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown command: noSuchCommand"));
        }

        try {
            col.findOne(new BasicDBObject("n", new BasicDBObject("$bogus", 1)));

            fail();
        }
        catch (MongoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("$bogus"));
        }

        // The same connection answers the next requests.
        assertEquals(2, col.count());

        CommandResult ping = db.command(new BasicDBObject("ping", 1));

        assertTrue(ping.ok());
    }

    @Test public void metricsCountOperations() throws Exception {
        DBCollection col = db.getCollection("metrics");

        // Each insert message is one insert operation.
        for (int i = 0; i < 4; i++)
            col.insert(new BasicDBObject("_id", i).append("g", i % 2));

        col.findOne(new BasicDBObject("_id", 1));
        col.find(new BasicDBObject("g", 0)).toArray();
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("x", 1)));
        col.remove(new BasicDBObject("_id", 3));

        GridMongo mongo = GridFactory.grid("mongo-node").mongo();

        GridMongoExecutionMetrics m = null;

        // Metrics are kept per database and per collection; the loop picks test.metrics.
        for (GridMongoDatabaseMetrics d : mongo.metrics().databaseMetrics())
            for (GridMongoCollectionMetrics c : d.collectionMetrics())
                if (d.name().equals("test") && c.name().equals("metrics"))
                    m = c.executionMetrics();

        assertNotNull(m);
        assertEquals(4, m.inserts());
        assertEquals(2, m.queries());
        assertEquals(1, m.updates());
        // findOne and the find on g 0 count as 2 queries. The update and the remove count as 1
        // each.
        assertEquals(1, m.removes());
    }

    @Test public void filterOperators() {
        DBCollection col = fill("ops", 12);

        // Document 100 has no n, g or tags fields. The negating filters below show how that
        // document is treated.
        col.insert(new BasicDBObject("_id", 100).append("s", "apple").append("arr", Arrays.asList(
            new BasicDBObject("k", 1).append("v", "x"), new BasicDBObject("k", 2).append("v", "y"))));

        BasicDBObject in = new BasicDBObject("n", new BasicDBObject("$in", Arrays.asList(1, 5, 99)));

        assertEquals(Arrays.<Object>asList(1, 5), ids(col, in));
        assertEquals(Arrays.<Object>asList(3, 4), ids(col, new BasicDBObject("n", new BasicDBObject("$gte", 3).append("$lt", 5))));
        assertEquals(Arrays.<Object>asList(0, 11), ids(col, new BasicDBObject("$or", Arrays.asList(
            new BasicDBObject("n", 0), new BasicDBObject("n", 11)))));
        // Document 100 is excluded by $gt 8, because it has no n, so only 9, 10 and 11 remain.
        assertEquals(Arrays.<Object>asList(9, 10, 11), ids(col, new BasicDBObject("$and", Arrays.asList(
            new BasicDBObject("n", new BasicDBObject("$gt", 8)), new BasicDBObject("n", new BasicDBObject("$ne", 100))))));
        // Only document 100 has no g, so only it matches none of the three conditions.
        assertEquals(Arrays.<Object>asList(100), ids(col, new BasicDBObject("$nor", Arrays.asList(
            new BasicDBObject("g", 0), new BasicDBObject("g", 1), new BasicDBObject("g", 2)))));
        assertEquals(Arrays.<Object>asList(0, 3, 6, 9), ids(col, new BasicDBObject("n", new BasicDBObject("$mod", Arrays.asList(3, 0)))));
        // $not alone would also match document 100, which has no n. The $exists on g excludes it.
        assertEquals(Arrays.<Object>asList(10, 11), ids(col, new BasicDBObject("n",
            new BasicDBObject("$not", new BasicDBObject("$lt", 10))).append("g", new BasicDBObject("$exists", true))));
        assertEquals(Arrays.<Object>asList(100), ids(col, new BasicDBObject("g", new BasicDBObject("$exists", false))));
        // Odd i have tag t1, giving 1, 3, 5, 7, 9 and 11. $nin removes 5, 7, 9 and 11.
        assertEquals(Arrays.<Object>asList(1, 3), ids(col, new BasicDBObject("tags", new BasicDBObject("$all",
            Arrays.asList("b", "t1"))).append("n", new BasicDBObject("$nin", Arrays.asList(5, 7, 9, 11)))));
        assertEquals(Arrays.<Object>asList(100), ids(col, new BasicDBObject("arr", new BasicDBObject("$elemMatch",
            new BasicDBObject("k", 2).append("v", "y")))));
        // Both conditions must hold on the same array element. k 2 has v "y", not "x", so nothing
        // matches.
        assertEquals(Arrays.<Object>asList(), ids(col, new BasicDBObject("arr", new BasicDBObject("$elemMatch",
            new BasicDBObject("k", 2).append("v", "x")))));
        assertEquals(Arrays.<Object>asList(100), ids(col, new BasicDBObject("s", java.util.regex.Pattern.compile("^ap"))));
        // $type 2 is the BSON string type. Only document 100 has arr.
        assertEquals(Arrays.<Object>asList(100), ids(col, new BasicDBObject("arr", new BasicDBObject("$size", 2))
            .append("s", new BasicDBObject("$type", 2))));
    }

    @Test public void regexWithOtherOperatorAndNotOfRange() {
        DBCollection col = fill("regexnot", 8);

        col.insert(new BasicDBObject("_id", 100).append("s", "apple"));
        col.insert(new BasicDBObject("_id", 101).append("s", "apricot"));

        // The operator after $regex stays part of the filter.
        assertEquals(Arrays.<Object>asList(101), ids(col, new BasicDBObject("s",
            new BasicDBObject("$regex", "^ap").append("$ne", "apple"))));

        // $not of two range operators negates the range as a whole.
        assertEquals(Arrays.<Object>asList(0, 1, 5, 6, 7), ids(col, new BasicDBObject("n",
            new BasicDBObject("$not", new BasicDBObject("$gt", 1).append("$lt", 5)))
            .append("g", new BasicDBObject("$exists", true))));
    }

    @Test public void projectionThroughArray() {
        DBCollection col = db.getCollection("projarr");

        col.insert(new BasicDBObject("_id", 1).append("items", Arrays.asList(
            new BasicDBObject("k", 1).append("v", "x"), new BasicDBObject("k", 2).append("v", "y"))).append("z", 5));

        // The lazy decoder reads the reply by the sizes it carries, the array's included.
        DBObject doc = col.find(new BasicDBObject("_id", 1), new BasicDBObject("items.k", 1).append("z", 1))
            .setDecoderFactory(LazyDBDecoder.FACTORY).next();

        assertEquals("{ \"_id\" : 1 , \"items\" : [ { \"k\" : 1} , { \"k\" : 2}] , \"z\" : 5}",
            com.mongodb.util.JSON.serialize(doc));
    }

    @Test public void mapReduceWithReduceOutput() {
        DBCollection col = fill("mrin", 6);

        String map = "function() { emit(this.g, this.n); }";
        String reduce = "function(k, v) { var s = 0; for (var i = 0; i < v.length; i++) s += v[i]; return Math.floor(s); }";

        // The output collection does not exist yet, then it holds every key.
        col.mapReduce(map, reduce, "mrout", MapReduceCommand.OutputType.REDUCE, null);
        col.mapReduce(map, reduce, "mrout", MapReduceCommand.OutputType.REDUCE, null);

        List<String> vals = new ArrayList<>();

        for (DBObject o : db.getCollection("mrout").find())
            vals.add(o.get("_id") + "=" + o.get("value"));

        java.util.Collections.sort(vals);

        assertEquals("[0=6.0, 1=10.0, 2=14.0]", vals.toString());
    }

    @Test public void stopWithWaitWhileClientConnected() throws Exception {
        // The second node has its own grid name and free port; stopping it leaves the shared node
        // running.
        MongoClient c = startMongoNode("mongo-stop");

        try {
            c.getDB("test").getCollection("stop").insert(new BasicDBObject("_id", 1));

            // A stop that waits ends the acceptor and the open session, and returns.
            Thread stop = new Thread(new Runnable() {
                @Override public void run() {
                    GridFactory.stop("mongo-stop", false);
                }
            });

            stop.start();

            // Waits at most 30 seconds; a thread still alive after that means the stop did not
            // return.
            stop.join(30_000);

            assertFalse("Stop with wait hangs.", stop.isAlive());
        }
        finally {
            c.close();
        }
    }

    @Test public void updateOperators() {
        DBCollection col = db.getCollection("updops");

        col.insert(new BasicDBObject("_id", 1).append("a", 1).append("b", 2)
            .append("arr", Arrays.asList(1, 2, 3, 2)).append("set", Arrays.asList("x")));

        // $pull removes both 2s from [1, 2, 3, 2]. "x" is already in set, so $addToSet adds only
        // "y". The renamed field c is placed last.
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$unset", new BasicDBObject("a", ""))
            .append("$rename", new BasicDBObject("b", "c"))
            .append("$pull", new BasicDBObject("arr", 2))
            .append("$addToSet", new BasicDBObject("set", new BasicDBObject("$each", Arrays.asList("x", "y")))));

        assertEquals("{ \"_id\" : 1 , \"arr\" : [ 1 , 3] , \"set\" : [ \"x\" , \"y\"] , \"c\" : 2}",
            col.findOne(new BasicDBObject("_id", 1)).toString());

        // $pop with 1 removes the last element, which leaves [1]. $pushAll appends two "z"s, and
        // the $pullAll below removes both.
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$pop", new BasicDBObject("arr", 1))
            .append("$pushAll", new BasicDBObject("set", Arrays.asList("z", "z"))));

        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$pullAll", new BasicDBObject("set", Arrays.asList("z"))));

        assertEquals("{ \"_id\" : 1 , \"arr\" : [ 1] , \"set\" : [ \"x\" , \"y\"] , \"c\" : 2}",
            col.findOne(new BasicDBObject("_id", 1)).toString());

        // $setOnInsert applies only when the upsert inserts.
        col.update(new BasicDBObject("_id", 2), new BasicDBObject("$set", new BasicDBObject("s", 1))
            .append("$setOnInsert", new BasicDBObject("created", true)), true, false);
        // _id 1 already exists, so this upsert updates it without applying $setOnInsert.
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("s", 1))
            .append("$setOnInsert", new BasicDBObject("created", true)), true, false);

        assertEquals(true, col.findOne(new BasicDBObject("_id", 2)).get("created"));
        assertNull(col.findOne(new BasicDBObject("_id", 1)).get("created"));
    }

    @Test public void replacementStartingWithZeroTimestamp() {
        DBCollection col = db.getCollection("repl");

        col.insert(new BasicDBObject("_id", 1).append("a", 1));

        // A replacement keeps the _id; its first field, a zero timestamp, is set to the current time.
        col.update(new BasicDBObject("_id", 1), new BasicDBObject("ts", new BSONTimestamp()).append("a", 2));

        DBObject doc = col.findOne(new BasicDBObject("_id", 1));

        assertEquals(2, doc.get("a"));
        assertTrue(doc.toString(), ((BSONTimestamp)doc.get("ts")).getTime() > 0);
    }

    @Test public void sortDatesBeforeTimestamps() {
        DBCollection col = db.getCollection("dates");

        // The timestamp is 5 seconds, the same instant as the Date of 5000 ms. It still sorts
        // last, so the type decides the order before the value does.
        col.insert(new BasicDBObject("_id", 1).append("d", new BSONTimestamp(5, 1)));
        col.insert(new BasicDBObject("_id", 2).append("d", new Date(5000)));
        col.insert(new BasicDBObject("_id", 3).append("d", new Date(1000)));

        List<Object> res = new ArrayList<>();

        for (DBObject o : col.find().sort(new BasicDBObject("d", 1)))
            res.add(o.get("_id"));

        assertEquals(Arrays.<Object>asList(3, 2, 1), res);
    }

    @Test public void rangesSplitWhenCollectionGrows() throws Exception {
        // That is 100 documents, ten times the range size of 10.
        DBCollection col = fill("ranges", 10 * RANGE_SIZE);

        GridMongo mongo = GridFactory.grid("mongo-node").mongo();

        // Straight after the insert the collection is still in one range; any split happens later.
        assertEquals(1, mongo.ranges("test", "ranges").size());

        // The cache manager measures ranges every few seconds and splits those grown past twice the range size.
        long end = System.currentTimeMillis() + 20_000;

        // Polls every 200 ms for up to 20 seconds, until a split shows up.
        while (mongo.ranges("test", "ranges").size() == 1 && System.currentTimeMillis() < end)
            Thread.sleep(200);

        assertTrue(mongo.ranges("test", "ranges").size() > 1);

        // The documents are all still found, through the split ranges.
        assertEquals(10 * RANGE_SIZE, col.count());
        assertEquals(Arrays.<Object>asList(55, 56), ids(col, new BasicDBObject("n", new BasicDBObject("$in", Arrays.asList(55, 56)))));
    }
}
