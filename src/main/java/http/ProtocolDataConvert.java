/*
 * Builds the parameter maps that ServerRequestFactory turns into server requests. Each static
 * method returns a new HashMap with three entries: "method" (the API method name), "response_type"
 * ("POST" or "GET") and "data_post" (a LinkedHashMap of request fields).
 * ServerRequestFactory.getRequestWithParams reads "method" and "data_post" from the map, but takes
 * the request type as a separate argument. The maps are built fresh on every call, so no state is
 * shared between calls.
 */
package http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProtocolDataConvert {


    /* Для отправки Multipart сообщения */

    public static Map<String, Object> paramsSendCustomMultipart(StringBuilder body) {

        // The caller supplies the whole multipart body already built, and it travels as the single
        // "custom_body" field.
        Map<String, Object> params = new HashMap<>();

        // A LinkedHashMap keeps insertion order, so the request fields are written out in the
        // order they are put here.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("custom_body", body);

        params.put("response_type", "POST");
        params.put("method", "navigation");
        params.put("data_post", data);

        return params;

    }


    /* Chats */


    public static Map<String, Object> paramsCreateMessage(String message, long adId, long type, long chatId, long clubableId) {

        Map<String, Object> params = new HashMap<>();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("product", adId);
        data.put("type_chat", type);
        data.put("chat", chatId);
        data.put("client", clubableId);
        data.put("text_message", message);


        params.put("method", "createmessage");
        params.put("response_type", "POST");
        params.put("data_post", data);

        return params;

    }

    public static Map<String, Object> paramsGetMessage(long productId, long typeChat, long chatId, long timeUpdate, long clubableId) {

        Map<String, Object> params = new HashMap<>();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("product", productId);
        data.put("type_chat", typeChat);
        data.put("chat", chatId);
        data.put("client", clubableId);
        // "group" is always sent as the fixed value 1 and is not taken from any parameter.
        data.put("group", 1);
        data.put("time_update", timeUpdate);


        params.put("method", "getmessages");
        params.put("response_type", "GET");
        params.put("data_post", data);

        return params;

    }


    public static Map<String, Object> paramsGetNumMessage(long clientId, long chatId, long adId) {

        Map<String, Object> params = new HashMap<>();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("client", clientId);
        data.put("adid", adId);
        data.put("chat", chatId);

        params.put("method", "getnummessage");
        params.put("response_type", "GET");
        params.put("data_post", data);

        return params;

    }

    public static Map<String, Object> paramsGetChats(int typeChat) {

        Map<String, Object> params = new HashMap<>();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("type_chat", typeChat);

        params.put("method", "getchats");
        params.put("response_type", "GET");
        params.put("data_post", data);

        return params;

    }


    public static Map<String, Object> paramsDeleteChats(HashMap<Long, Integer> chatIds) {

        // Only the keys of chatIds are sent, as one comma-separated string under "chats". The
        // Integer values are ignored.
        Map<String, Object> params = new HashMap<>();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();

        StringBuilder listString = new StringBuilder();
        // A null or empty map leaves the builder empty, so "chats" is sent as an empty string.
        if (chatIds != null && chatIds.size() > 0) {
            Iterator<Map.Entry<Long, Integer>> it = chatIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Integer> pair = it.next();
                // The order of ids follows HashMap iteration order, not the order the ids were
                // added. For example, keys 5 and 9 produce "5,9," before trimming.
                listString.append(pair.getKey()).append(",");
            }
        }
        // убираем последнюю запятую
        if (listString.length() > 0) {
            // Drops the trailing comma, so "5,9," becomes "5,9". The length check keeps an empty
            // builder from being set to length -1.
            listString.setLength(listString.length() - 1);
        }


        data.put("chats", listString.toString());

        params.put("method", "deletechats");
        params.put("response_type", "GET");
        params.put("data_post", data);

        return params;

    }


}
