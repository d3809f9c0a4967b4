/*
 * Tests the refresh of map layers from the server through a local HTTP front on port 8765, which
 * the static initializer opens once for the whole JVM. Each request's layer parameter picks an
 * answer from answers; with no answer, the request is forwarded to the server that StubServer
 * starts. A test puts the answers it needs, starts a refresh through the menu or
 * GLInfotraficService.refreshLayer, waits with Host.await until the service is idle, and then
 * reads the provider's rows with rows(). answers and status are static and shared with the
 * server's thread, so standIn resets them before each test.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.selsatro.infotrafic.MapsDemoActivity.GLMapFragment;
import com.selsatro.infotrafic.data.GLInfotraficService;
import com.selsatro.infotrafic.data.GLdatabaseProvider;
import com.selsatro.infotrafic.data.JSONAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refreshing the layers from the server, the service's rules and JSONAdapter's. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	/** getLayer.php's answers by layer, in place of the stand-in's; "" leaves a request unanswered. */
	static final Map<String, String> answers = new ConcurrentHashMap<>();
	/**
	 * This is the HTTP status sent with a layer's own answer; forwarded answers always get 200. It
	 * is volatile because the server's thread reads it.
	 */
	static volatile int status;

	static {
		// Taken before Host can: this JVM's port 8765 passes each request on to the stand-in,
		// unless the layer has an answer of its own here.
		try {
			// Class.forName with no package name finds StubServer in the unnamed package, which a
			// named package cannot import, so its start method is called by reflection. Port 0
			// lets the system pick a free port, which the handler reads back from getAddress.
			HttpServer stub = (HttpServer) Class.forName("StubServer").getMethod("start", int.class).invoke(null, 0);
			// Binds to the loopback address only; a backlog of 0 leaves the queue length to the
			// system default.
			HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
			front.createContext("/", ex -> {
				// Keeps only the word after layer=; for example, getLayer.php?layer=velov&x=1
				// gives velov. A query without layer= is left whole, and a missing query becomes
				// "null", so neither matches a key unless one was put with that exact text.
				String answer = answers.get(String.valueOf(ex.getRequestURI().getQuery()).replaceAll(".*layer=(\\w+).*", "$1"));
				// With no answer, the same path and query go to StubServer, and its bytes are sent
				// back with 200. An empty answer closes the exchange without sending headers, so
				// the client gets no response.
				if (answer == null)
					reply(ex, 200, new URL("http://localhost:" + stub.getAddress().getPort() + ex.getRequestURI()).openStream().readAllBytes());
				else if (answer.isEmpty())
					ex.close();
				else
					reply(ex, status, answer.getBytes(StandardCharsets.UTF_8));
			});
			front.start();
		} catch (Exception e) {
			// If either server fails to start, the class fails to load and every test in it
			// errors.
			throw new ExceptionInInitializerError(e);
		}
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		// The length header is set to the exact body size before the body is written; closing the
		// exchange ends the response.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Before
	public void standIn() {
		answers.clear();
		status = 200;
	}

	@Test
	public void refreshRewritesLayerAndBlanksItOnFailure() {
		MapsDemoActivity main = Host.start();
		Host.settle();
		GLMapFragment map = MapTest.map();
		// the server now reports one event: the refresh item brings it to the markers and the list
		answers.put("event", "[{\"T\":\"accident\",\"ACT\":\"1\",\"LAT\":\"45.75\",\"LNG\":\"4.85\",\"C\":\"Lyon 7e\","
				+ "\"N\":\"Accident\",\"SSN\":\"Choc\",\"I\":\"ACCIDENTS\",\"COM\":\"Pont fermé\"}]");
		// Only the event layer has an answer here; every other layer the refresh asks for comes
		// from StubServer.
		Host.select(main, R.id.refresh_menu);
		Host.settle();
		assertEquals(1, map.events.size());
		assertEquals("Pont fermé", map.events.getItem(0).getTitle());
		ListAdapter list = ((ListFragment) MapsDemoActivity.mPagerAdapter.fragments.get(1)).getListAdapter();
		// The list fills asynchronously, so the test polls until it holds the commune's header row
		// and the event row.
		Host.await(() -> list.getCount() == 2); // the commune's header, then the event
		assertEquals("Pont fermé", ((Cursor) list.getItem(1)).getString(((Cursor) list.getItem(1)).getColumnIndex("name")));

		// the server no longer answers: the traffic sections lose their colours and leave the map
		answers.put("trafic", "");
		Host.select(main, R.id.refresh_menu);
		Host.settle();
		assertEquals(0, rows(GLdatabaseProvider.TRAFFIC_URI, "", "color").size());
	}

	@Test
	public void serviceStoresJsonByColumnAndPosition() {
		GLInfotraficService service = Host.service();
		// a missing key is stored as "", an array fills consecutive columns and the next key its own,
		// events are keyed by position
		answers.put("event", "[{\"T\":\"accident\",\"LAT\":[\"45.75\",\"4.85\"],\"C\":\"Bron\","
				+ "\"COM\":[\"Nom\",\"Commentaire\",\"Suite\"]},{\"T\":\"travaux\",\"SSN\":\"Voie fermée\",\"COM\":\"Texte\"}]");
		// Both refreshes start before the wait. The roadworks request has no answer, so StubServer
		// serves it.
		service.refreshLayer(GLInfotraficService.RefreshArguments.EVENTS_ARGS);
		service.refreshLayer(GLInfotraficService.RefreshArguments.ROADWORKS_ARGS);
		Host.await(() -> !service.isWorking());
		// For row 0, the second value of the LAT array lands in longitude (4.85), the COM array
		// gives name Nom, comments Commentaire and comments2 Suite, and the missing SSN leaves
		// pbleme_desc empty. For row 1, the missing LAT leaves longitude empty, the missing C
		// gives Agglomération, the single COM Texte fills name, comments and comments2, and SSN
		// fills pbleme_desc.
		assertEquals(Arrays.asList("0|accident|4.85|Bron|Nom|Commentaire|Suite|", "1|travaux||Agglomération|Texte|Texte|Texte|Voie fermée"),
				rows(GLdatabaseProvider.EVENTS_URI, "idevent", "idevent", "type", "longitude", "commune", "name", "comments",
						"comments2", "pbleme_desc"));
		// so does the provider with a roadwork's details, fetched as its screen reads them
		answers.put("roadwork", "[{\"D\":[\"1\",\"2\"],\"V\":\"Voirie\"}]");
		// Querying one roadwork is expected to fetch its details from the roadwork answer: the D
		// array gives debut 1 and end 2, and V gives contributor Voirie.
		Host.count(Uri.withAppendedPath(GLdatabaseProvider.ROADWORK_URI, "2301"), null);
		assertEquals("2301|1|2|Voirie", rows(GLdatabaseProvider.ROADWORK_URI, "_id", "_id", "debut", "end", "contributor").get(0));
	}

	@Test
	public void failedDownloadBlanksLayerButItsIds() {
		GLInfotraficService service = Host.service();
		service.refreshLayer(GLInfotraficService.RefreshArguments.VELOV_ARGS);
		Host.await(() -> !service.isWorking());
		// The first refresh is served by StubServer, which is expected to give Vélo'v station 3001
		// 18 and 12 in the two counts.
		assertEquals("3001|18|12", rows(GLdatabaseProvider.VELOV_URI, "_id", "idvelov", "bornedispo", "velovdispo").get(0));
		answers.put("velov", "");
		service.refreshLayer(GLInfotraficService.RefreshArguments.VELOV_ARGS);
		Host.await(() -> !service.isWorking());
		// After the unanswered request, the id must stay while both counts become empty.
		assertEquals("3001||", rows(GLdatabaseProvider.VELOV_URI, "_id", "idvelov", "bornedispo", "velovdispo").get(0));
	}

	@Test
	public void refreshAllLoadsParkingsAndCanRunAgain() {
		GLInfotraficService service = Host.service();
		for (int run = 0; run < 2; run++) {
			// Run 0 sends E 0 and run 1 sends E 1, so the second pass checks both that the same
			// service can refresh again and that it overwrites dispo_auto.
			answers.put("parking", "[{\"ID\":\"104\",\"E\":\"" + run + "\"}]");
			service.refreshLayer(GLInfotraficService.RefreshArguments.REFRESH_ARGS);
			Host.await(() -> !service.isWorking());
			assertEquals(1, Host.count(GLdatabaseProvider.PARKING_URI, "idparking = 104 and dispo_auto = ?", "" + run));
		}
		// asked by an intent, as the lists start the service
		Intent all = new Intent().putExtra("LAYER", GLInfotraficService.RefreshArguments.REFRESH_ARGS);
		// flags 0 and startId 1 stand for a first plain start; the LAYER extra is read as the
		// layer to refresh.
		assertEquals(Service.START_STICKY, service.onStartCommand(all, 0, 1));
	}

	@Test
	public void jsonAdapterWrapsAnObjectAndRefusesOtherStatus() throws Exception {
		String url = "http://localhost:8765/getLayer.php?layer=t";
		// The body is a single object, not an array, and getJson is expected to wrap it in a
		// one-element array.
		answers.put("t", "{\"a\":\"1\"}");
		JSONArray one = new JSONAdapter(null, url).getJson();
		assertEquals("[{\"a\":\"1\"}]", one.toString());
		// The body [] is valid JSON, but with status 503 getJson is expected to return null.
		status = 503;
		answers.put("t", "[]");
		assertNull(new JSONAdapter(null, url).getJson());
	}

	/** The rows the provider gives, their columns joined by |. */
	static List<String> rows(Uri uri, String order, String... columns) {
		List<String> rows = new ArrayList<>();
		// The columns serve as the projection, so c.getString(i) reads columns[i].
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, order)) {
			while (c.moveToNext()) {
				// A SQL NULL in the first column makes the StringBuilder constructor throw. A NULL
				// in a later column is appended as the text null, so the empty fields in the
				// expected rows mean empty strings.
				StringBuilder row = new StringBuilder(c.getString(0));
				for (int i = 1; i < columns.length; i++)
					row.append('|').append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
