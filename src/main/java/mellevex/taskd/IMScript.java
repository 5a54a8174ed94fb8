package mellevex.taskd;

import mellevex.util.DrWatson;

/**
 * A Java task, named by the Script key of a task file of Type "class"; results: 0 all OK, above
 * 0 soft error (retry), below 0 hard error.
 */
public interface IMScript {

  int batchOpen(String[] args, int retry);

  int run(String[] args, int retry, String jobID, String subjobID);

  DrWatson getWatsonMessage(String[] args, int retry, int result);

  void cleanup(String[] args);

  int getRetrySec(int retry);

  void batchClose(String[] args, int retry);
}
