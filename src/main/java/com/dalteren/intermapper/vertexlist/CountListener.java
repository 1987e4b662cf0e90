package com.dalteren.intermapper.vertexlist;

/**
 * Interface for items to be notified of changes in counts.
 */
public interface CountListener
{
    /**
     * This method is called when the count has changed.
     * @param count New item count.
     */
    public void countChanged(int count);

    /**
     * This method is called when the count has changed.
     * @param count     New item count.
     * @param callingFrom  The object that reports the change.
     */
    public void countChanged2(int count, Object callingFrom);
}
