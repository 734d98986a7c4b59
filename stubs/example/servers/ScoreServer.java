/**
 * Stand-in for the score server, not the real one: answers {"status":0} to a play that carries
 * userId, series and id, and {"status":1} with status code 400 to anything else.
 */
package example.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

class ScoreServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject play = new JSONObject(StubServers.body(exchange));
            boolean accepted = play.has("userId") && play.has("series") && play.has("id");
            StubServers.answer(exchange, accepted ? 200 : 400, Map.of("status", accepted ? 0 : 1));
        } catch (org.json.JSONException e) {
            StubServers.answer(exchange, 400, Map.of("status", 1));
        }
    }
}
