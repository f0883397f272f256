// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.dom4j.Element;

/**
 * The "_luceneIndexer" service: rebuilds with Lucene the model's search indexes,
 * <searchIndex id="..." directory="..."/>, each over the files of its directory (relative to the
 * work directory). The "index" parameter names the indexes to rebuild, all when absent. Indexes
 * are written under the "indexDirectory" property (java.io.tmpdir/rtx-index by default), in
 * <modelId>/<indexId>.
 */
public class SearchIndexerService implements LuceneIndexerService {
  private final RTXManager rtx;
  private final Element model;

  public SearchIndexerService(RTXManager rtx, Element model) {
    this.rtx = rtx;
    this.model = model;
  }

  public String getId() {
    return "_luceneIndexer";
  }

  public RTXManager getManager() {
    return rtx;
  }

  public void buildIndices(Map parameters) throws RTXException {
    String[] ids = (String[]) parameters.get("index");
    List indexes = new ArrayList();
    for (Iterator i = model.elementIterator("searchIndex"); i.hasNext();) {
      Element index = (Element) i.next();
      if (ids == null || Arrays.asList(ids).contains(index.attributeValue("id"))) {
        indexes.add(index);
      }
    }
    if (ids != null && indexes.size() < ids.length) {
      throw new RTXException("Unknown search index among " + Arrays.asList(ids));
    }
    File root = new File(rtx.getConfiguration().getStringProperty("indexDirectory",
        new File(System.getProperty("java.io.tmpdir"), "rtx-index").getPath()), model.attributeValue("id"));
    for (Iterator i = indexes.iterator(); i.hasNext();) {
      Element index = (Element) i.next();
      build(new File(rtx.getWorkDirectory(), index.attributeValue("directory")), new File(root, index.attributeValue("id")));
    }
  }

  private void build(File source, File target) throws RTXException {
    try {
      IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36));
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      IndexWriter writer = new IndexWriter(FSDirectory.open(target), config);
      try {
        add(writer, source, "");
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      throw new RTXException("Unable to build the search index " + target, e);
    }
  }

  private void add(IndexWriter writer, File file, String path) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        add(writer, files[i], path + "/" + files[i].getName());
      }
    } else if (file.isFile()) {
      Reader contents = new InputStreamReader(new FileInputStream(file), "UTF-8");
      try {
        Document document = new Document();
        document.add(new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("contents", contents));
        writer.addDocument(document);
      } finally {
        contents.close();
      }
    }
  }
}
