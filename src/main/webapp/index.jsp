<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Properties, mellevex.imsession.IMEnvBase, mellevex.imsession.IMRequest, mellevex.imsession.IMSession, mellevex.jsputil.RedirectToolbox,
            mellevex.types.enumeration.IMTypeCHGD, mellevex.types.enumeration.IMTypeMODA, mellevex.util.Helper" %><%--
  Example page: the redirect, modality input and changed mark of ?StudyUID=<uid>&MODA=<modality>.
--%><%
  IMSession ims = new IMSession(request.getRemoteUser());
  ims.request = request;
  ims.imRequest = new IMRequest(request);
  ims._sid = session.getId();
  ims.httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
  ims.https_host = "https://" + request.getServerName() + (IMEnvBase.getEnv("HTTPS_PORT") == null ? "" : ":" + IMEnvBase.getEnv("HTTPS_PORT"));
  ims.regIP = request.getRemoteAddr();
  String studyUID = request.getParameter("StudyUID");
  String redirect = RedirectToolbox.getRedirectForStudy(ims, studyUID);
%><html>
<body>
<p>Study <%= Helper.htmlEncode(studyUID) %></p>
<p>Redirect: <%= redirect == null ? "none" : Helper.htmlEncode(redirect + "?" + RedirectToolbox.getRedirectParams(ims)) %></p>
<p>Modality: <%= new IMTypeMODA().inputField("MODA", request.getParameter("MODA"), new Properties(), null, false, ims) %></p>
<p>Changed: <%= IMTypeCHGD.isIndicatedAsChanged(studyUID) %></p>
</body>
</html>
