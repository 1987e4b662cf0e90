package com.elratia.license;

/**
 * No bundle is read; messages are built from the key and the arguments.
 */
public class ResourceBundleHandler
{
    /**
     * Returns a new handler.  The class name is not used.
     *
     * @return a new <code>ResourceBundleHandler</code>.
     */
    public static ResourceBundleHandler getHandler(String longClassName)
    {
        return new ResourceBundleHandler();
    }

    public String getMsg(String msgKey)
    {
        return getMsg(msgKey, "");
    }

    public String getMsg(String msgKey, Object arg1)
    {
        // With the one-argument form, arg1 is "", so the key comes back unchanged.
        return msgKey + arg1;
    }

    public String getMsg(String msgKey, Object arg1, Object arg2)
    {
        // Order is arg1, key, arg2, separated by spaces.
        return arg1 + " " + msgKey + " " + arg2;
    }
}
