/*
 * Turns a parameter map from ProtocolDataConvert into a ServerRequest. The method name is appended
 * to a fixed API base URL. The "data_post" fields become either a multipart POST body or a GET
 * query string. Image paths under "post_file" are loaded into the arrayFiles field instead of the
 * body, and the list keeps growing across calls on the same factory until it is replaced with
 * setArrayFiles.
 */
package http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import managers.ManagerFile;

public class ServerRequestFactory {

    /*  Фабрика запросов на сервер  */

    /*
    * Сдедует придерживаться следующего перечисления данных в map
    * чтобы обеспечить коректное создание запроса
    * String method,                  // метод
    * LinkedHashMap data_post,        // параметры
    * String response_type            // тип запроса
    * */


    private ArrayList<byte[]> arrayFiles;


    /**
     * typeResponse must be non-null, because equals is called on it. Any value other than "POST"
     * or "GET" returns a request that has only the URL.
     */
    public ServerRequest getRequestWithParams(Map<String, Object> params, String typeResponse) {


        String method = (String) params.get("method");
        ServerRequest serverRequest = new ServerRequest("https://www.market.example/app/api-" + method);
        // "data_post" must be a LinkedHashMap (or null for GET), otherwise this cast throws
        // ClassCastException.
        LinkedHashMap<String, Object> postData = (LinkedHashMap<String, Object>) params.get("data_post");

        if (typeResponse.equals("POST")) {
            serverRequest.appendPostParamsString(convertParamsToPostData(postData));
        }

        if (typeResponse.equals("GET") && !TextUtils.isEmpty(method)) {
            // method must be at least four characters long, because substring(0, 4) throws
            // otherwise. A method that starts with "http" replaces the whole URL, and in that case
            // no query parameters are added.
            if (method.substring(0, 4).equals("http")) {
                serverRequest.setUrlString(method);
            }else{
                serverRequest.appendGetParamsString(convertParamsToGetData(postData));
            }
        }

        return serverRequest;
    }


    /**
     * Writes each field as a form-data part that starts with the fixed boundary line. The value is
     * added through string concatenation, so a null value becomes "null".
     */
    private String convertParamsToPostData(LinkedHashMap<String, Object> params) {

        StringBuffer body = new StringBuffer();


        boolean isContainsPostFiles = false;

        for (String key : params.keySet()) {


            if (key.equals("post_file")) {

                isContainsPostFiles = true;

                if (arrayFiles == null) {
                    arrayFiles = new ArrayList<>();
                }

                // The "post_file" value must be a non-null String[]. Paths whose bytes come back
                // null are skipped without any error.
                String[] imagePaths = (String[]) params.get(key);
                for (String imagePath : imagePaths) {
                    byte[] image = ManagerFile.getByteArrayFromPathImage(imagePath);
                    if (image != null) {
                        arrayFiles.add(image);
                    }
                }

            } else {
                body.append("--------WebKitFormBoundary1rge05aw4kQhEt93\r\n");
                body.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                body.append(params.get(key) + "\r\n");
            }

        }

        // The closing boundary is added only when there was no "post_file" key, which leaves the
        // body open for the file parts to be appended later.
        if (!isContainsPostFiles) {
            body.append("--------WebKitFormBoundary1rge05aw4kQhEt93--\r\n");
        }


        return body.toString();
    }


    /**
     * Joins the fields as key=value pairs separated by "&", and values are not URL-encoded. For
     * example, {type_chat=2, chat=7} becomes "type_chat=2&chat=7". A null or empty map gives "".
     */
    private String convertParamsToGetData(LinkedHashMap<String, Object> postData) {

        String params = "";
        if (postData != null) {
            for (String key : postData.keySet()) {
                params += key + "=" + postData.get(key) + "&";
            }
            if (!TextUtils.isEmpty(params)) {
                params = params.substring(0, params.length() - 1);
            }
        }
        return params;
    }


    /**
     * Returns null until a POST conversion has seen a "post_file" key, unless a list was set
     * earlier.
     */
    public ArrayList<byte[]> getArrayFiles() {
        return arrayFiles;
    }

    public void setArrayFiles(ArrayList<byte[]> arrayFiles) {
        this.arrayFiles = arrayFiles;
    }
}
