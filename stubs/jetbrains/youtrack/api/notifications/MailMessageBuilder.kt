// Stand-in for the host application: builds one mail message and hands it to a mailing service.
package jetbrains.youtrack.api.notifications

import javax.mail.internet.InternetAddress

/** Collects the parts of a message; [send] builds it through the service and sends it. */
class MailMessageBuilder(private val listener: MessageSendListener?) {
    private var service: MailingService? = null
    private var subject: String? = null
    private var from: InternetAddress? = null
    private var replyTo: String? = null
    private val to = mutableListOf<InternetAddress>()
    private val cc = mutableListOf<InternetAddress>()
    private var plainText: String? = null
    private var htmlText: String? = null
    private val headers = LinkedHashMap<String, String>()

    fun setService(service: MailingService) {
        this.service = service
    }

    fun setSubject(subject: String?) {
        this.subject = subject
    }

    fun setFrom(email: String, personal: String?) {
        from = InternetAddress(email, personal, "UTF-8")
    }

    fun setReplyTo(email: String) {
        replyTo = email
    }

    fun addTo(email: String, personal: String?) {
        to.add(InternetAddress(email, personal, "UTF-8"))
    }

    fun addCc(email: String, personal: String?) {
        cc.add(InternetAddress(email, personal, "UTF-8"))
    }

    /** A header with a null value is left out. */
    fun addCustomHeader(name: String, value: String?) {
        if (value != null) headers[name] = value
    }

    fun addCustomHeaders(headers: Map<String, String>) {
        this.headers.putAll(headers)
    }

    /** One body: HTML when [html], plain text otherwise. */
    fun setText(text: String, html: Boolean) {
        if (html) {
            htmlText = text
            plainText = null
        } else {
            plainText = text
            htmlText = null
        }
    }

    /** Both a plain-text and an HTML body (multipart/alternative). */
    fun setText(plainText: String?, htmlText: String) {
        this.plainText = plainText
        this.htmlText = htmlText
    }

    fun send() {
        val service = service ?: throw IllegalStateException("No mailing service set")
        val helper = service.createMimeMessageHelper()
        subject?.let { helper.setSubject(it) }
        from?.let { helper.setFrom(it) }
        replyTo?.let { helper.setReplyTo(it) }
        to.forEach { helper.addTo(it) }
        cc.forEach { helper.addCc(it) }
        val plain = plainText
        val html = htmlText
        when {
            plain != null && html != null -> helper.setText(plain, html)
            html != null -> helper.setText(html, true)
            plain != null -> helper.setText(plain, false)
        }
        service.send(helper, headers, listener)
    }
}
