/*
 * Declares data-access operations over WorkSpec records, mostly addressed by a String id. They
 * cover counts, list queries by id, name, tag, time or limit, updates of state, Data, int and long
 * values, insertion and deletion. The List results are raw, so their element type is not fixed by
 * these signatures.
 */
package app.ui;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import java.util.List;

public interface WorkSpecDao {
    int countAll();

    void deleteById(String id);

    void clearById(String id);

    int updateLongById(String id, long value);

    List findById(String id);

    List findAfter(long time);

    List findLimited(int limit);

    void updateIntById(String id, int value);

    int updateState(WorkInfo.State state, String id);

    List findAll();

    void updateDataById(String id, Data data);

    void setLongById(String id, long value);

    List findActive();

    boolean hasAny();

    List findByName(String name);

    void insert(WorkSpec workSpec);

    List findPending();

    WorkInfo.State getState(String id);

    WorkSpec getWorkSpec(String id);

    int incrementById(String id);

    int resetById(String id);

    List findByTag(String tag);

    List findDependents(String id);

    int markById(String id);

    int countPending();

    void setIntById(String id, int value);

    List findReady(int limit);
}
