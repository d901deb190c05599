/*
 * Serves an HTML page for searching and adding image records, each made of a name, color, type and
 * URL. doGet copies the four request parameters into instance fields, writes the form header, and
 * then runs either a search or an insert depending on the control parameter before writing the
 * footer. Search builds a case-insensitive SELECT from the fields and renders each returned row as
 * a block of table rows. Insert writes the fields as a new row. Both paths use myDatabase, which
 * each of them opens and closes once per request.
 */
package solrerex.myServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageDBServlet extends HttpServlet 
{
  /**
   * These fields are shared by every request to this servlet instance, and doGet is synchronized
   * so they hold a single request's values from parsing until the page is written.
   */
  String imgname;
  String color;
  String type;
  String url;
  String noneLabel=" ";	

  public synchronized void doGet(HttpServletRequest req, 
                    HttpServletResponse res) 
      throws ServletException, IOException 
  {
    res.setContentType("text/html"); 
    // The writer has no auto-flush, so the page is held in its buffer until printPageFooter
    // flushes it.
    PrintWriter out = new PrintWriter(res.getOutputStream());

    // A missing parameter becomes noneLabel, a single space. getSQLstring treats that as blank
    // after trimming, while doInsert stores the space as is.
    if(req.getParameter("imgname")!=null) 
      imgname=req.getParameter("imgname");  
    else 
      imgname=noneLabel; 	

    if(req.getParameter("color")!=null) 
      color=req.getParameter("color");  
    else 
      color=noneLabel;  

    if(req.getParameter("type")!=null) 
      type=req.getParameter("type");  
    else 
      type=noneLabel;

    if(req.getParameter("url")!=null) 
      url=req.getParameter("url");  
    else 
      url=noneLabel;  

    printPageHeader(out); 

    // A control value other than Search or Insert, or no control value at all, yields only the
    // form and the footer.
    String s=req.getParameter("control");
    if (s!=null){
       if (s.equals("Search")){
          doSearch(req,out); 
       }            
       else if (s.equals("Insert")){
          doInsert(out);
       }            
    }
    printPageFooter(out); 

  }

  // Escapes single quotes for use inside an SQL string literal
  private String quote(String s)
  {
     // Doubling keeps a quote inside the literal, so O'Neil becomes O''Neil.
     return s.replace("'", "''");
  }

  // Escapes characters with special meaning in HTML text and attributes
  private String htmlEscape(String s)
  {
     return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // Returns the URL for use in a link or image source; only http, https
  // and relative URLs are passed through, anything else becomes "#"
  private String linkUrl(String s)
  {
     String u = s.trim();
     int colon = u.indexOf(':');
     if (colon >= 0) {
        String scheme = u.substring(0, colon);
        if (scheme.indexOf('/') < 0 && scheme.indexOf('?') < 0 && scheme.indexOf('#') < 0
            && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
           return "#";
     }
     return u;
  }

  private String getSQLstring(HttpServletRequest req)
  {
     // For example, with imgname " Cat " and the other fields absent, the result is: select * from
     // images_table where upper(imgname)=upper('Cat') and color like '%' and type like '%' and url
     // like '%'.
     String sql = "select * from images_table where ";
     StringBuffer sb=new StringBuffer();
     // A field differs from noneLabel only when its parameter was present, so re-reading the
     // parameter here never yields null. A blank field becomes like '%', which matches any
     // non-NULL value, so rows with NULL in that column are left out.
     if(!imgname.trim().equals("")) 
        sb.append("upper(imgname)=upper('"+quote((req.getParameter("imgname")).trim())+"') and ");
     else
        sb.append("imgname like '%' and ");
     if(!color.trim().equals("")) 
     	sb.append("upper(color)=upper('"+quote((req.getParameter("color")).trim())+"') and ");
     else
        sb.append("color like '%' and ");
     if(!type.trim().equals("")) 
     	sb.append("upper(type)=upper('"+quote((req.getParameter("type")).trim())+"') and ");
     else
        sb.append("type like '%' and ");
     if(!url.trim().equals("")) 
        sb.append("upper(url)=upper('"+quote((req.getParameter("url")).trim())+"')");
     else
        sb.append("url like '%'");
     sql += sb.toString();
     if(sql==null || sql.equals("") )
        sql=noneLabel;

     return (sql);

  }

  private void doSearch(HttpServletRequest req, 
                        PrintWriter out) 
  {

     String sql = getSQLstring(req);
     myDatabase md = new myDatabase(); 
     md.open();
     Vector v=md.getRecords(sql);

     // A null result means the query failed, which is kept apart from an empty vector meaning no
     // rows matched. Every branch closes the connection.
     if (v==null){
         md.close();
         out.println("<center><b> Error in searching the Database !</b></center>");
     }
     else if (v.size()>0){
        out.println("<center>");
        out.println("<table width=\"90%\">");		
        for (Enumeration e=v.elements(); e.hasMoreElements(); ){
           Hashtable hs = (Hashtable)e.nextElement();
           displayHashtable(hs,out);
        }
        md.close(); 
        out.println("</table>");		
        out.println("</center>");		
     }  
     else{
         md.close();
         out.println("<center><b> No Records Matched the Query !</b></center>");
     } 

  }

  private void displayHashtable(Hashtable h, 
                                PrintWriter out)
  { 
     // Each record takes four table rows. The image cell spans the name, color and type rows, and
     // the fourth row is a spacer.
     out.println(
          "<tr><th> Name :<td>"+htmlEscape(get("imgname", h)));
     out.println(
          "<td rowspan=3><a href=\""+htmlEscape(linkUrl(get("url", h)))+"\" target=\"_blank\"> "+ 
          "<img align=center width=\"100\" height=\"100\" src=\""+htmlEscape(linkUrl(get("url", h)))+"\"></a>");
     out.println(
          "<tr><th> Color :<td> "+htmlEscape(get("color", h)));
     out.println(
          "<tr><th> Type :<td> "+htmlEscape(get("type", h)));
     out.println(
          "<tr><td>&nbsp;"); 
     out.println("</tr> "); 
  }

  private String get(String key, Hashtable h)
  { 
     // A missing key yields a single space, so callers never concatenate or escape null.
     if(h.get(key)!=null)
        return h.get(key).toString();
     else
        return " ";
  }

  private void doInsert(PrintWriter out) 
  {
     // The insert depends on the table's column order being id, imgname, color, type, url, with
     // the id taken from the sequence. Unlike search, the values are not trimmed.
     String sql = "insert into images_table values(images_table_seq.nextval,'"+ quote(imgname)+"','"+ quote(color) +"','"+ quote(type) +"','"+ quote(url) +"')";
     myDatabase md = new myDatabase(); 
     md.open();
     int ret=md.executeSQL(sql);
     md.close();
     // executeSQL returns 1 when the statement ran and -1 when it threw.
     if (ret>0)
        out.println( "New record has been added to Database!");
     else
        out.println( "New record could not be added to Database!");
  }

  private void printPageHeader(PrintWriter out)
  {
     out.println( "<html>");
     out.println( "<head>");
     out.println( "<title>JDBC 3-Tier Model - Java Servlet</title>");
     out.println( "</head>");
     out.println( "<body background=\"/cps616spring99-docs/student01/accessaries/greylinen.jpg\">");
     out.println( "<center><font color=\"indigo\" size=\"+7\"><b>Image Database</b></font></center>");
     out.println( "<hr size=4>");
     out.println( "<form action=\"/servlets/solrerex.myServlet.imageDBServlet\" method=\"get\">");
     out.println( "<center>");
     out.println( "<table bgcolor=\"#625A91\" border=3>"); 
     out.println( "<tr><th bgcolor=\"#625A91\" align=center><font face=\"Helvetica\" color=\"white\" size=\"+2\">Image Name</font>");
     out.println( "<th bgcolor=\"#625A91\" align=center><font face=\"Helvetica\" color=\"white\" size= \"+2\">Color</font>");
     out.println( "<th bgcolor=\"#625A91\" align=center><font face=\"Helvetica\" color=\"white\" size= \"+2\">Type</font>");
     out.println( "<th bgcolor=\"#625A91\" align=center><font face=\"Helvetica\" color=\"white\" size= \"+2\">URL</font>");
     // The inputs are pre-filled with the current values, so the form keeps the last submitted
     // terms. Escaping stops a quote from closing the value attribute.
     out.println( "<tr><td><input type=textarea name=imgname value=\""+ htmlEscape(imgname)+"\">");
     out.println( "<td><input type=textarea name=color value=\""+htmlEscape(color)+"\">");
     out.println( "<td><input type=textarea name=type value=\""+htmlEscape(type)+"\">");
     out.println( "<td><input type=textarea name=url value=\""+htmlEscape(url)+"\">");
     out.println( "</table>"); 
     out.println( "</center>"); 
     out.println( "<br><br>"); 
  }

  private void printPageFooter(PrintWriter out){ 
     out.println( "<br>");
     out.println( "<hr size=4>");
     out.println( "<a href=\"/cps616spring99-docs/student01/assgn2/client.html\"><img height=25 width=30 border=0 src=\"/cps616spring99-docs/student01/accessaries/bluebackarrow.gif\"></a>");
     out.println( "</body>");
     out.println( "</html>");
     // This flush sends the page that has been buffered since doGet began.
     out.flush();
  }
}
