/*
 * Carries the outcome of one WebClient request: a status from StatusCodeType and a body with
 * surrounding whitespace trimmed, where a null body is stored as empty.
 */
package sollerix.lib.net;

public class WebResponse {
    /**
     * Besides HTTP codes, it holds local outcomes: Error is -1, Unknown and NoConnection are both
     * 0, and InvalidUrl is 1.
     */
    public enum StatusCodeType {
        Error(-1), Unknown(0), NoConnection(0), InvalidUrl(1), OK(200), Created(201), Accepted(202), NonAuthoritative(203), NoContent(204), PartialContent(206), Found(302),
        BadRequest(400), Unauthorized(401), PaymentRequired(402), Forbidden(403), NotFound(404), MethodNotAllowed(405), NotAcceptabled(406),
        RequestTimeout(408), Gone(410), UnsupportedMediaType(415), AuthenticationTimeout(419), TooManyRequests(429), NoResponse(444), Redirect(451),
        InternalServerError(500), NotImplemented(501), BadGateway(502), ServiceUnavailable(503);

        private int code;
        StatusCodeType(int statusCode) { this.code = statusCode; }
        public int getCode() { return this.code; }
        /**
         * Searches in declaration order and returns the first match, so fromCode(0) gives Unknown,
         * never NoConnection, and any unlisted code such as 304 also gives Unknown.
         */
        public static StatusCodeType fromCode(int statusCode) {
            for (StatusCodeType s : StatusCodeType.values()) {
                if (s.getCode() == statusCode) { return s; }
            }
            return StatusCodeType.Unknown;
        }
    }

    private StatusCodeType status = StatusCodeType.Unknown;
    private String body = "";

    public WebResponse(StatusCodeType status, String body) {
        this.status = status;
        if (body == null) { body = ""; }
        // Trimming also removes the trailing newline left when WebClient keeps line breaks.
        this.body = body.trim();
    }

    public StatusCodeType getStatus() { return this.status; }
    public String getBody() { return this.body; }
}
