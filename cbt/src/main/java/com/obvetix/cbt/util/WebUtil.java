/*
 * Posts a form or a JSON text through one shared RestTemplate; both methods build their headers
 * with httpHeaders, httpPost returns only the answer body and postJson the whole entity with
 * status and headers.
 */
package com.obvetix.cbt.util;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * http 请求工具
 */
public class WebUtil {

    /**
     * One RestTemplate serves all calls; a built RestTemplate can be shared across threads.
     */
    private static final RestTemplate restTemplate = new RestTemplate();

    /**
     * 以表单(application/x-www-form-urlencoded)post参数
     *
     * @param url        地址
     * @param parameters 表单参数
     * @param headers    请求头
     * @return 应答的body
     */
    public static String httpPost(String url, Map<String, Object> parameters, Map<String, String> headers) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // setAll gives each parameter a single value; with the form content type the form
        // converter writes it URL-encoded.
        form.setAll(parameters);
        return restTemplate.postForObject(url, new HttpEntity<>(form, httpHeaders(headers, MediaType.APPLICATION_FORM_URLENCODED)), String.class);
    }

    /**
     * 以 application/json post json文本
     *
     * @param url     地址
     * @param json    json文本
     * @param headers 请求头
     * @return 应答
     */
    public static ResponseEntity<String> postJson(String url, String json, Map<String, String> headers) {
        return restTemplate.postForEntity(url, new HttpEntity<>(json, httpHeaders(headers, MediaType.APPLICATION_JSON)), String.class);
    }

    private static HttpHeaders httpHeaders(Map<String, String> headers, MediaType contentType) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The content type is set after the caller's headers, so a Content-Type among them is
        // overwritten.
        httpHeaders.setAll(headers);
        httpHeaders.setContentType(contentType);
        return httpHeaders;
    }
}
