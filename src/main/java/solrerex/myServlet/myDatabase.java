/*
 * Wraps one JDBC connection for the servlet. open reads the driver, url, user and password from
 * the classpath resource db.properties and connects. Callers then run queries through getRecords,
 * executeSQL or getMaxId and finish with close. Each method catches its own exceptions and reports
 * failure through its return value or a log line.
 */
package solrerex.myServlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

class myDatabase
{
  private Connection conn;

  public void open()
    {

      try
      {
        Properties p = new Properties();
        p.load(myDatabase.class.getResourceAsStream("/db.properties"));
        Class.forName(p.getProperty("driver"));
        conn = DriverManager.getConnection(
                   p.getProperty("url"),
                   p.getProperty("user"),p.getProperty("password"));
        System.out.println("Connection Open");
      }
      catch (Exception e)
      {
        // A failed open is only logged and conn stays null. Later calls then throw inside their
        // try blocks and return their failure values.
        System.err.println("Error connection: "+e);
      }
    }

  public int getMaxId(String query){

    int id=0;
    try {

      Statement stmt = conn.createStatement();

      ResultSet rs = stmt.executeQuery(query);

      if ( rs == null)
        return -1;

      // If the query returns no row, getInt throws, and the catch returns -1.
      rs.next();

      // The query must label its result column max(id).
      id = rs.getInt("max(id)");

      rs.close();

      stmt.close();
    } 
    catch (Exception e)
    {
      e.printStackTrace(System.out);
      return -1;
    }

    return id;
  }

  public int executeSQL(String query)
  {
    int ret = -1;

    try {
      Statement stmt = conn.createStatement();

      stmt.execute(query);
      ret = 1;

      stmt.close();
    }

    catch(Exception e) 
    {
      System.out.println("Exception in updating record");
      e.printStackTrace(System.out);
    }

    return ret;
  }

  public Vector getRecords(String sql){
    Vector vec = new Vector();
    // A single Hashtable is filled for each row, shallow-cloned into the vector and then cleared,
    // so every element is an independent map with the keys id, imgname, color, type and url.
    Hashtable hs = new Hashtable();
    try{
       Statement st = conn.createStatement();
       ResultSet rs = st.executeQuery(sql);
       while (rs.next()){
           hs.put("id", new Integer(rs.getInt("id")));
           hs.put("imgname", rs.getString("imgname"));
           hs.put("color", rs.getString("color"));
           hs.put("type", rs.getString("type"));
           hs.put("url", rs.getString("url"));
           vec.addElement((hs.clone()));
           System.out.println("Hashtable inside getRec = "+hs);
           hs.clear();
       }
       rs.close();
       st.close();
    }
    catch ( Exception e )
    {
       System.out.println(e.getMessage());
       System.out.println("Exception inside getRecords...");
       // Returning null signals failure, which callers tell apart from an empty vector meaning no
       // rows.
       return null;
    }
    return vec;
}

public void close()
{

try
{
conn.close();
System.out.println("Connection Closed");
}

catch (Exception e)
{
System.err.println("Error in closing dbase");
}
  }
}
