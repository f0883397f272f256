/*
 * Checks, through the running example server, that a GET of the indexer action with an index
 * parameter rebuilds that Lucene index on disk under the system temp directory. It then opens the
 * written index directly and runs a term search on it. The server is started once for the class
 * before the test runs.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.BeforeClass;
import org.junit.Test;

/** J25: the indexer action rebuilds the index the request names and shows the indexer view. */
public class IndexerTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start();
    }

    @Test
    public void indexerBuildsTheRequestedIndex() throws Exception {
        File index = new File(System.getProperty("java.io.tmpdir"), "rtx-index/ex/files");
        // Deleting the directory first means a passing search can only come from the index this
        // request wrote, not from one left by an earlier run.
        FileUtils.deleteDirectory(index);
        ExampleServer.Response response = new ExampleServer.Client().get("/indexer.do?index=files");
        assertEquals(200, response.status);
        assertTrue(response.body.contains("Search indexes rebuilt."));
        IndexReader reader = IndexReader.open(FSDirectory.open(index));
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            // Exactly one document must hold the term quarterly in its contents field, and its
            // stored path field must name the file it came from.
            TopDocs hits = searcher.search(new TermQuery(new Term("contents", "quarterly")), 10);
            assertEquals(1, hits.totalHits);
            assertEquals("/notes.txt", searcher.doc(hits.scoreDocs[0].doc).get("path"));
        } finally {
            reader.close();
        }
    }
}
