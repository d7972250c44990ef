/*
 * Stand-in for the catalogue web service that NorveviaClient talks to, which can't be had here:
 * a small working replacement on 127.0.0.1 (JDK HttpServer and Gson). Its catalogue, guides and
 * questions come from catalogue.json beside it; each request is answered from its input (sessions
 * per device, filtered, counted, sorted and paged offers, suggestions, stored questions and answers).
 */
package it.norvevia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CatalogueService {

    static class Category {
        String id, macro, title, image, guide;
    }

    static class Offer {
        String id, category, brand, title, summary, price, shipping, shippingTime, payments, seller, image;
    }

    static class Answer {
        String user, email, date, description;
    }

    static class Question {
        String id, category, title, description, user, email, date, device;
        List<Answer> answers = new ArrayList<Answer>();
    }

    static class Catalogue {
        List<Category> macroCategories, categories;
        List<Offer> offers;
        List<Question> questions;
    }

    private static final int MAX_SUGGESTIONS = 5;

    private final Catalogue data;
    private final Map<String, String> deviceOfSession = new HashMap<String, String>();
    private HttpServer server;
    private String baseUrl;

    public CatalogueService() {
        data = new Gson().fromJson(new InputStreamReader(CatalogueService.class.getResourceAsStream("/catalogue.json"),
                StandardCharsets.UTF_8), Catalogue.class);
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one) and returns the base address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
        String[] parts = path.split("/");
        try {
            if (parts[0].equals("img")) {
                reply(exchange, 200, "image/png", placeholder(path));
                return;
            }
            JsonObject body = new JsonObject();
            if (exchange.getRequestMethod().equals("POST")) {
                JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) {
                    body = parsed.getAsJsonObject();
                }
            }
            JsonElement answer;
            synchronized (this) {
                answer = answer(parts[0].toLowerCase(Locale.ROOT) + "/" + parts[1].toLowerCase(Locale.ROOT), parts, body);
            }
            reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (ServiceError e) {
            reply(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement answer(String call, String[] parts, JsonObject body) {
        if (call.equals("systemservice.svc/sessioninit")) {
            return sessionInit(body);
        }
        String session = parts.length > 2 ? parts[2] : text(body, "SessionID");
        String device = deviceOf(session);
        switch (call) {
            case "systemservice.svc/phrasesuggestereasy":
                return suggest(text(body, "KeyPhrase"));
            case "categoryservice.svc/getmacrocategories":
                return categories(data.macroCategories, null);
            case "categoryservice.svc/getcategories":
                return categories(data.categories, parts[3]);
            case "categoryservice.svc/getcategoryguide":
                JsonObject guide = new JsonObject();
                guide.addProperty("Content", category(parts[3]).guide);
                return guide;
            case "offerservice.svc/getoffers":
                return offers(body, false);
            case "offerservice.svc/getofferssearch":
                return offers(body, true);
            case "offerservice.svc/getofferspresearch":
                return preSearch(text(body, "FilterKeyphrase"));
            case "answerservice.svc/getquestionlist":
                return questionList(body);
            case "answerservice.svc/getquestioncomplete":
                return questionComplete(question(text(body, "QuestionID")));
            case "answerservice.svc/questioninsert":
                return questionInsert(body, device);
            case "answerservice.svc/answerinsert":
                return answerInsert(body);
            case "answerservice.svc/getquestionlistbyuserid":
                List<Question> mine = new ArrayList<Question>();
                for (Question q : data.questions) {
                    if (device.equals(q.device)) {
                        mine.add(q);
                    }
                }
                return questionPage(mine, 0, mine.size());
            default:
                throw new ServiceError(404, "Unknown call " + call);
        }
    }

    private JsonElement sessionInit(JsonObject body) {
        String device = text(body, "DeviceId");
        JsonObject result = new JsonObject();
        if (device == null || device.isEmpty()) {
            result.add("SessionID", null);
        } else {
            String session = UUID.randomUUID().toString();
            deviceOfSession.put(session, device);
            result.addProperty("SessionID", session);
        }
        return result;
    }

    private String deviceOf(String session) {
        String device = session == null ? null : deviceOfSession.get(session);
        if (device == null) {
            throw new ServiceError(401, "Unknown session " + session);
        }
        return device;
    }

    private JsonArray categories(List<Category> list, String macro) {
        JsonArray result = new JsonArray();
        for (Category c : list) {
            if (macro == null || macro.equals(c.macro)) {
                JsonObject item = new JsonObject();
                item.addProperty("CategoryID", c.id);
                item.addProperty("Title", c.title);
                item.addProperty("ImageUrl", baseUrl + c.image.substring(1));
                result.add(item);
            }
        }
        return result;
    }

    private Category category(String id) {
        for (Category c : data.categories) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        throw new ServiceError(404, "Unknown category " + id);
    }

    /** Every word of the key phrase in the title or the summary, regardless of case. */
    private static boolean holds(Offer o, String keyphrase) {
        String text = (o.title + " " + o.summary).toLowerCase(Locale.ITALY);
        for (String word : keyphrase.toLowerCase(Locale.ITALY).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static double price(Offer o) {
        return Double.parseDouble(o.price);
    }

    private JsonObject offers(JsonObject body, boolean search) {
        Category category = category(text(body, "CategoryID"));
        String keyphrase = text(body, "FilterKeyphrase");
        if (search && (keyphrase == null || keyphrase.trim().isEmpty())) {
            throw new ServiceError(400, "FilterKeyphrase is required");
        }
        int min = body.has("FilterPriceMin") ? body.get("FilterPriceMin").getAsInt() : 0;
        int max = body.has("FilterPriceMax") ? body.get("FilterPriceMax").getAsInt() : 0;
        List<String> brands = null;
        if (body.has("FilterBrands") && body.get("FilterBrands").isJsonArray()) {
            brands = new ArrayList<String>();
            for (JsonElement b : body.getAsJsonArray("FilterBrands")) {
                brands.add(b.getAsString());
            }
        }

        List<Offer> matches = new ArrayList<Offer>();
        Map<String, Integer> brandCounts = new TreeMap<String, Integer>();
        for (Offer o : data.offers) {
            boolean inPrice = (min == 0 || price(o) >= min) && (max == 0 || price(o) <= max);
            if (o.category.equals(category.id) && inPrice && (keyphrase == null || keyphrase.trim().isEmpty() || holds(o, keyphrase))) {
                brandCounts.merge(o.brand, 1, Integer::sum);
                if (brands == null || brands.isEmpty() || brands.contains(o.brand)) {
                    matches.add(o);
                }
            }
        }
        Comparator<Offer> byPrice = Comparator.comparingDouble(CatalogueService::price);
        matches.sort(body.has("Sort") && body.get("Sort").getAsInt() == 1 ? byPrice.reversed() : byPrice);

        JsonArray page = new JsonArray();
        int offset = body.get("SubsetOffset").getAsInt();
        int end = Math.min(matches.size(), offset + body.get("SubsetRowCount").getAsInt());
        for (int i = offset; i < end; i++) {
            Offer o = matches.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("OfferID", o.id);
            item.addProperty("Title", o.title);
            item.addProperty("ImageUrl", baseUrl + o.image.substring(1));
            item.addProperty("Summary", o.summary);
            item.addProperty("BasePrice", o.price);
            item.addProperty("ShippingCost", o.shipping);
            item.addProperty("ShippingTime", o.shippingTime);
            item.addProperty("PaymentMethods", o.payments);
            item.addProperty("Seller", o.seller);
            page.add(item);
        }
        JsonArray brandList = new JsonArray();
        for (Map.Entry<String, Integer> b : brandCounts.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("Title", b.getKey());
            item.addProperty("RowCount", b.getValue());
            brandList.add(item);
        }
        int questions = 0;
        for (Question q : data.questions) {
            if (q.category.equals(category.id)) {
                questions++;
            }
        }
        JsonObject result = new JsonObject();
        result.add("Offers", page);
        result.addProperty("RowsCount", matches.size());
        result.add("Brands", brandList);
        result.addProperty("HasGuide", category.guide == null ? "0" : "1");
        result.addProperty("QuestionsCount", questions);
        return result;
    }

    private JsonArray preSearch(String keyphrase) {
        JsonArray result = new JsonArray();
        for (Category c : data.categories) {
            int count = 0;
            for (Offer o : data.offers) {
                if (o.category.equals(c.id) && holds(o, keyphrase)) {
                    count++;
                }
            }
            if (count > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("CategoryID", c.id);
                item.addProperty("Title", c.title);
                item.addProperty("RowCount", count);
                result.add(item);
            }
        }
        return result;
    }

    /** Catalogue titles holding the key phrase, the match in bold. */
    private JsonArray suggest(String keyphrase) {
        JsonArray result = new JsonArray();
        List<String> titles = new ArrayList<String>();
        for (Category c : data.categories) {
            titles.add(c.title);
        }
        for (Offer o : data.offers) {
            titles.add(o.title);
        }
        Pattern pattern = Pattern.compile(Pattern.quote(keyphrase.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        for (String title : titles) {
            Matcher m = pattern.matcher(title);
            if (result.size() < MAX_SUGGESTIONS && m.find()) {
                JsonObject item = new JsonObject();
                item.addProperty("PhraseSuggest", title.substring(0, m.start()) + "<b>" + m.group() + "</b>" + title.substring(m.end()));
                result.add(item);
            }
        }
        return result;
    }

    private Question question(String id) {
        for (Question q : data.questions) {
            if (q.id.equals(id)) {
                return q;
            }
        }
        throw new ServiceError(404, "Unknown question " + id);
    }

    private JsonObject questionList(JsonObject body) {
        String categoryId = text(body, "CategoryID");
        List<Question> list = new ArrayList<Question>();
        for (Question q : data.questions) {
            if (q.category.equals(categoryId)) {
                list.add(q);
            }
        }
        return questionPage(list, body.get("SubsetOffset").getAsInt(), body.get("SubsetRowCount").getAsInt());
    }

    private JsonObject questionPage(List<Question> list, int offset, int count) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
            Question q = list.get(i);
            Answer last = q.answers.isEmpty() ? null : q.answers.get(q.answers.size() - 1);
            JsonObject item = new JsonObject();
            item.addProperty("QuestionID", q.id);
            item.addProperty("Title", q.title);
            item.addProperty("AnswersCount", q.answers.size());
            item.addProperty("LastAnswerDate", last == null ? q.date : last.date);
            item.addProperty("LastAnswerUserName", last == null ? q.user : last.user);
            page.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("Questions", page);
        result.addProperty("RowsCount", list.size());
        return result;
    }

    private JsonObject questionComplete(Question q) {
        JsonObject result = new JsonObject();
        result.addProperty("CategoryID", q.category);
        result.addProperty("Title", q.title);
        result.addProperty("Description", q.description);
        result.addProperty("UserName", q.user);
        result.addProperty("CreationDate", q.date);
        JsonArray answers = new JsonArray();
        for (Answer a : q.answers) {
            JsonObject item = new JsonObject();
            item.addProperty("UserName", a.user);
            item.addProperty("CreationDate", a.date);
            item.addProperty("Description", a.description);
            answers.add(item);
        }
        result.add("Answers", answers);
        return result;
    }

    private JsonObject questionInsert(JsonObject body, String device) {
        Question q = new Question();
        q.category = text(body, "CategoryID");
        q.title = text(body, "Title");
        q.description = text(body, "Description");
        q.user = text(body, "UserName");
        q.email = text(body, "UserEmail");
        if (data.categories.stream().noneMatch(c -> c.id.equals(q.category))) {
            return status(1, "Categoria sconosciuta");
        }
        if (blank(q.title) || blank(q.description) || blank(q.user) || blank(q.email)) {
            return status(2, "Compila tutti i campi");
        }
        q.id = String.valueOf(1 + data.questions.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0));
        q.date = now();
        q.device = device;
        data.questions.add(q);
        return status(0, "Domanda inserita");
    }

    private JsonObject answerInsert(JsonObject body) {
        Question q = question(text(body, "QuestionID"));
        Answer a = new Answer();
        a.description = text(body, "Description");
        a.user = text(body, "UserName");
        a.email = text(body, "UserEmail");
        if (blank(a.description) || blank(a.user) || blank(a.email)) {
            return status(2, "Compila tutti i campi");
        }
        a.date = now();
        q.answers.add(a);
        return status(0, "Risposta inserita");
    }

    private static JsonObject status(int status, String description) {
        JsonObject result = new JsonObject();
        result.addProperty("Status", status);
        result.addProperty("Description", description);
        return result;
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(new Date());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String text(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A small solid square whose colour comes from the image's name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    static class ServiceError extends RuntimeException {
        final int status;

        ServiceError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
