/*
 * Lifecycle contract: a manager is set up from a run config, then released.
 */
package com.milevio.engine.manager;

import com.milevio.engine.MileVioRunConfig;

public interface Manager {

    void init(MileVioRunConfig config);

    void release();

}
