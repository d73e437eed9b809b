/*
 * File node of the virtual file system, always built with a null argument to its base.
 */
package com.evderio.ebookreader.clouds.virtualfs;

public abstract class FSFileNode extends FSBaseNode
{
    protected FSFileNode()
    {
        super(null);
    }
}
