/*
 * Starts the web application on a free port and checks that it answers a plain HTTP request.
 */
package com.gardelin.pelecanus.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gardelin.pelecanus.common.utils.SpringContextHolder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;

class PelecanusWebApplicationTest
{
    @Test
    void startsAndAnswersHttpOnThePortItTook() throws Exception
    {
        PelecanusWebApplication.main(new String[] {"--server.port=0"});
        // Port 0 only asks for any free port, so the real one is read back from the web server of
        // the context just stored in SpringContextHolder.
        int port = ((WebServerApplicationContext) SpringContextHolder.getApplicationContext()).getWebServer().getPort();
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Nothing is mapped at "/", so Spring answers 404.
        assertEquals(404, response.statusCode());
    }
}
