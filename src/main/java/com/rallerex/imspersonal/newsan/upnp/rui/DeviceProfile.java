package com.rallerex.imspersonal.newsan.upnp.rui;

/**
 * Starts disconnected with empty result metadata.
 */
public class DeviceProfile
{
    private boolean connectedFlag;
    private String resultMetaData;

    public DeviceProfile()
    {
        setConnectedFlag(false);
        setResultMetaData("");
    }

    /**
     * @param connectedFlag the connectedFlag to set
     */
    public void setConnectedFlag(boolean connectedFlag)
    {
        this.connectedFlag = connectedFlag;
    }

    /**
     * @return true if device is connected, otherwise false
     */
    public boolean isConnected ()
    {
        return connectedFlag;
    }

    /**
     * @param result the result to set
     */
    public void setResultMetaData(String result)
    {
        // Unlike the constructor's empty default, null is stored as given, so getResultMetaData
        // can return null.
        this.resultMetaData = result;
    }

    /**
     * @return the result
     */
    public String getResultMetaData()
    {
        return resultMetaData;
    }
}
