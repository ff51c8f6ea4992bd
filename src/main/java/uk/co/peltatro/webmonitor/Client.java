/*
 * Serializable holder of one client's contact details: identifier, user name, name parts, email,
 * pager address and memo. Every field is a plain string that is stored as given, with no checks.
 */
package uk.co.peltatro.webmonitor;

import java.io.Serializable;

public class Client implements Serializable
{
    private String id;
    private String userName;
    private String title, forename, surname, email;
    private String pagerAddress;
    private String memo;
    
    /**
     * The fixed serialVersionUID keeps stored or transmitted instances readable while the field
     * layout stays compatible.
     */
    static public final long serialVersionUID = 608620059705655394L;
    
    /**
     * Leaves every field null until a setter is called.
     */
    public Client()
    {

    }
    
    /**
     * Arguments arrive in the order id, userName, title, forename, surname, email, pagerAddress,
     * memo. Each one goes through its setter, so any logic later added to a setter also applies
     * here.
     */
    public Client(String i, String u, String t, String f, String s, String e, String p, String m)
    {
        setId(i);
        setUserName(u);
        setTitle(t);
        setForename(f);
        setSurname(s);
        setEmail(e);
        setPagerAddress(p);
        setMemo(m);
    }
    public String getEmail()
    {
        return email;
    }
    public String getForename()
    {
        return forename;
    }
    public String getId()
    {
        return id;
    }
    public String getMemo()
    {
        return memo;
    }
    public String getPagerAddress()
    {
        return pagerAddress;
    }
    public String getSurname()
    {
        return surname;
    }
    public String getTitle()
    {
        return title;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setEmail(String string)
    {
        email = string;
    }
    public void setForename(String string)
    {
        forename = string;
    }
    public void setId(String string)
    {
        id = string;
    }
    public void setMemo(String string)
    {
        memo = string;
    }
    public void setPagerAddress(String string)
    {
        pagerAddress = string;
    }
    public void setSurname(String string)
    {
        surname = string;
    }
    public void setTitle(String string)
    {
        title = string;
    }
    public void setUserName(String string)
    {
        userName = string;
    }
}
