// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The "_job.manager" service: runs the model's session jobs, <job id="..." trigger="sessionStart"/>
 * or trigger="sessionEnd". Each run is recorded in the application context under the job id; a
 * session-start run is also kept in the session context until the session ends.
 */
public class JobManagerService implements RTXJobManagerService {
  private static final Log LOG = LogFactory.getLog(JobManagerService.class);

  private final RTXManager rtx;
  private final Element model;

  public JobManagerService(RTXManager rtx, Element model) {
    this.rtx = rtx;
    this.model = model;
  }

  public String getId() {
    return "_job.manager";
  }

  public RTXManager getManager() {
    return rtx;
  }

  public void sessionCreate(Map sessionContext) {
    for (Iterator i = jobs("sessionStart").iterator(); i.hasNext();) {
      JobRun run = run((String) i.next());
      sessionContext.put(run.jobId, run);
    }
  }

  public void sessionAboutToDestroy(Map sessionContext) {
    for (Iterator i = jobs("sessionEnd").iterator(); i.hasNext();) {
      run((String) i.next());
    }
  }

  private List jobs(String trigger) {
    List ids = new ArrayList();
    for (Iterator i = model.elementIterator("job"); i.hasNext();) {
      Element job = (Element) i.next();
      if (trigger.equals(job.attributeValue("trigger"))) {
        ids.add(job.attributeValue("id"));
      }
    }
    return ids;
  }

  private JobRun run(String jobId) {
    JobRun run = new JobRun(jobId, ThreadLocalContext.sessionId());
    Map applicationContext = rtx.getApplicationContext();
    synchronized (applicationContext) {
      List runs = (List) applicationContext.get(jobId);
      if (runs == null) {
        applicationContext.put(jobId, runs = new ArrayList());
      }
      runs.add(run);
    }
    LOG.info("Ran job " + run);
    return run;
  }

  /** One run of a job for a session; disposed when that session ends. */
  static final class JobRun implements RTXDisposable {
    final String jobId;
    final String sessionId;
    final Date started = new Date();
    private volatile boolean disposed;

    JobRun(String jobId, String sessionId) {
      this.jobId = jobId;
      this.sessionId = sessionId;
    }

    public void dispose() {
      disposed = true;
      LOG.info("Disposed job run " + this);
    }

    public String toString() {
      return jobId + "[" + sessionId + "] started " + started.getTime() + (disposed ? ", disposed" : "");
    }
  }
}
