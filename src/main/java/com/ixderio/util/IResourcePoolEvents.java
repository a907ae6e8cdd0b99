/*
 * Callbacks for creating pooled resources and for learning that all are unused or closed.
 */
package com.ixderio.util;

import com.ixderio.APIException;

public interface IResourcePoolEvents<R extends IResource>
{
   R create() throws APIException;
   public void allResourcesAreUnused();
   public void allResourcesAreClosed();
}
