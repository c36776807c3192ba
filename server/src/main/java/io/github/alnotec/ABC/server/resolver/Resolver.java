/*
 * Contract for turning one client request into the response returned to it.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.Request;
import io.github.alnotec.ABC.commons.response.Response;

/*
    统一的资源解析器
    通过调用实现类的resolve函数解析客户端的Request请求并返回相应的Response
     */
public interface Resolver {
    Response resolve(Request request);
}
