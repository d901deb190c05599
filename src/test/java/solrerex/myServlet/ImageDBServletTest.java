/*
 * Runs the image servlet end to end with mocked requests and collects the HTML it writes. Each
 * test passes positional strings to request, which stubs them as form parameters. A get overload
 * hands that request to doGet with a response whose output stream fills a byte buffer, then
 * returns the page text for the assertions. All tests in one instance share the servlet and the
 * run suffix.
 */
package solrerex.myServlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

// Runs ImageDBServlet.doGet as the container calls it, against the database of db.properties
// (the schema src/main/sql/images_table.sql applied). Rows stay, so each run uses names of its own.
public class ImageDBServletTest
{
  /**
   * Current milliseconds written in base 36, for example 1000 ms gives "rs". It is appended to
   * names so rows from earlier runs never match this run's searches.
   */
  String run = Long.toString(System.currentTimeMillis(), 36);
  ImageDBServlet servlet = new ImageDBServlet();

  // control, imgname, color, type, url, as the form sends them
  private HttpServletRequest request(String... p)
  {
    HttpServletRequest req = mock(HttpServletRequest.class);
    String[] names = {"control", "imgname", "color", "type", "url"};
    // Only the given arguments are stubbed, so a null argument or a missing trailing one makes
    // getParameter return Mockito's default null; more than five arguments would overrun names.
    for (int i = 0; i < p.length; i++)
      when(req.getParameter(names[i])).thenReturn(p[i]);
    return req;
  }

  private String get(String... p) throws Exception
  {
    return get(request(p));
  }

  private String get(HttpServletRequest req) throws Exception
  {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    HttpServletResponse res = mock(HttpServletResponse.class);
    // isReady and setWriteListener are abstract in ServletOutputStream, so they must be given even
    // though the servlet only needs write.
    when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) { body.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener l) { }
    });
    servlet.doGet(req, res);
    // Decodes the buffered bytes with the platform default charset.
    return body.toString();
  }

  @Test
  public void pageEchoesFieldsAndLinksToThisServer() throws Exception
  {
    // A null control value asks for the form alone, so the page must carry neither the insert nor
    // the search message.
    String page = get(null, "sunset", "red", "jpg", "http://localhost/s.jpg");
    assertTrue(page.contains("<title>JDBC 3-Tier Model - Java Servlet</title>"));
    assertTrue(page.contains("name=imgname value=\"sunset\""));
    assertTrue(page.contains("name=color value=\"red\""));
    assertTrue(page.contains("name=type value=\"jpg\""));
    assertTrue(page.contains("name=url value=\"http://localhost/s.jpg\""));
    assertTrue(page.contains("action=\"/servlets/solrerex.myServlet.imageDBServlet\""));
    assertTrue(page.contains("href=\"/cps616spring99-docs/student01/assgn2/client.html\""));
    assertFalse(page.contains("webhost.example"));
    assertFalse(page.contains("No Records"));
    assertFalse(page.contains("New record"));
  }

  @Test
  public void insertThenSearchListsOnlyTheMatchingRecord() throws Exception
  {
    assertTrue(get("Insert", "sun" + run, "red", "jpg", "http://localhost/sun" + run + ".jpg")
               .contains("New record has been added to Database!"));
    get("Insert", "moon" + run, "red", "jpg", "http://localhost/moon" + run + ".jpg");
    // The search term is upper-cased to check case-insensitive matching; the moon row shares the
    // color and type but must stay out of the results.
    String page = get("Search", "SUN" + run.toUpperCase(), "", "", "");
    assertTrue(page.contains("Name :<td>sun" + run));
    assertTrue(page.contains("href=\"http://localhost/sun" + run + ".jpg\""));
    assertTrue(page.contains("Color :<td> red"));
    assertFalse(page.contains("moon" + run));
  }

  @Test
  public void anotherRequestMeanwhileDoesNotChangeTheInsertedRecord() throws Exception
  {
    HttpServletRequest insert = request(null, "sun" + run, "red", "jpg", "");
    // while the insert is under way, a second user's request comes to the same servlet
    when(insert.getParameter("control")).thenAnswer(i -> {
      Thread other = new Thread(() -> {
        // Failures in the other thread are swallowed, so only the final search decides the test.
        try { get(null, "moon" + run, "blue", "png", ""); } catch (Exception e) { }
      });
      other.start();
      other.join(2000);
      return "Insert";
    });
    get(insert);
    assertTrue(get("Search", "sun" + run, "red", "jpg", "").contains("Name :<td>sun" + run));
  }

  @Test
  public void insertTheDatabaseRefusesIsNotReportedAsAdded() throws Exception
  {
    // Replaces 300 NUL characters with 'x' to make a name long enough that the database refuses
    // the insert.
    String page = get("Insert", "sun" + run + new String(new char[300]).replace('\0', 'x'), "red", "jpg", "");
    assertFalse(page.contains("New record has been added"));
    assertTrue(page.contains("New record could not be added to Database!"));
  }

  @Test
  public void failedQueryIsNotAnEmptyResult()
  {
    myDatabase md = new myDatabase();
    md.open();
    // A query that fails must give null, not an empty result; open comes before the query and
    // close after.
    assertNull(md.getRecords("select * from no_such_table"));
    md.close();
  }

  @Test
  public void searchMatchingNothingSaysSo() throws Exception
  {
    assertTrue(get("Search", "none" + run, "", "", "")
               .contains("No Records Matched the Query !"));
  }

  @Test
  public void apostropheIsStoredAndRecordIsEscapedOnOutput() throws Exception
  {
    // The name carries markup and an apostrophe, and the url uses a javascript: scheme, which the
    // search page must show as an href of "#".
    String name = "<b>o'hara" + run;
    get("Insert", name, "red", "jpg", "javascript:alert(1)");
    String page = get("Search", name, "red", "", "");
    assertTrue(page.contains("Name :<td>&lt;b&gt;o'hara" + run));
    assertTrue(page.contains("href=\"#\""));
    assertFalse(page.contains("javascript:"));
  }
}
