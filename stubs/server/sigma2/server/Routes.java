// Local replacement for the app's maintenance server, for tests and runs: the route table, one
// handler per path that SigmaService declares and the app calls, working on the request's data set.
package sigma2.server;

import com.google.gson.reflect.TypeToken;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import sigma2.server.SigmaServer.Arquivo;
import sigma2.server.SigmaServer.Raw;
import sigma2.server.SigmaServer.Req;

import static sigma2.server.Store.s;

final class Routes {

    /** Version of the web system the app checks at start (it needs 19.5.15 or later). */
    static final String VERSAO = "19.6.2";
    /** Lookup tables served as lists at /api/{name} (all with fields, q, w, orderBy, limit, page). */
    static final String[] LISTAS = {"departamentos", "setores", "processos", "celulas", "tags", "equipamentos", "cc",
            "sintomas", "servico-padrao", "cad_paradafunc", "tipoos", "defeitos", "solucoes", "causas", "funcionarios",
            "areaexec", "pendencias", "usuarios", "pecas", "prioridades", "ss", "os", "osconclu", "assinaturas"};
    /** Registries with create / update / delete. */
    static final String[] CADASTROS = {"departamentos", "setores", "processos", "celulas", "maquinas", "tags", "equipamentos"};
    /** OS columns the app maps to int. */
    static final List<String> INTEIROS = Arrays.asList("ASSINATURA_COD", "ASSINATURA_SOLIC_COD", "minutos_totais");
    /** SS columns copied to the OS an approval makes (SS column -> OS column). */
    static final String[][] SS_PARA_OS = {{"SS_DESCRIC", "OS_DESCRIC"}, {"OBSERVACAO", "OS_OBSERVA"},
            {"SOLICITANT", "OS_SOLICIT"}, {"RETRABALHO", "OS_RETRAB"}, {"TIP_OS_COD", "TIP_OS_COD"},
            {"PRIORIDADE", "PRIORIDADE"}, {"SER_P_CODI", "SER_P_CODI"}, {"AREA_CODIG", "AREA_CODIG"},
            {"FUNCI_CODI", "FUNCI_CODI"}, {"DEP_CODIGO", "DEP_CODIGO"}, {"SET_CODIGO", "SET_CODIGO"},
            {"PROC_CODIG", "PROC_CODIG"}, {"CEL_CODIGO", "CEL_CODIGO"}, {"CC_CODIGO", "CC_CODIGO"},
            {"MAQ_CODIGO", "MAQ_CODIGO"}, {"TAG_CODIGO", "TAG_CODIGO"}, {"EQUI_CODIG", "EQUI_CODIG"},
            {"SINT_CODIG", "SINT_CODIG"}, {"SS_CODIGO", "SS_CODIGO"}};

    private Routes() {
    }

    static void register(SigmaServer s) {
        // start and login
        s.route("GET", "/version.txt", r -> new Raw("text/plain; charset=utf-8", (VERSAO + "\n").getBytes(StandardCharsets.UTF_8)));
        s.route("GET", "/api/dbs", r -> ok(s.databases));
        s.route("POST", "/api/login", r -> login(s, r));
        s.route("POST", "/api/login/fcmid", r -> {
            Map<String, Object> u = r.db.byKey("usuarios", r.f("email"));
            if (u == null) return fail("Usuário não encontrado: " + r.f("email"));
            u.put("FCM_ID", r.f("fcm_id"));
            return ok(null);
        });
        s.route("GET", "/api/ss/forms/cadastro", r -> ok(r.db.t("form_ss")));
        s.route("GET", "/api/os/forms/cadastro", r -> ok(r.db.t("form_os")));
        s.route("GET", "/api/os/forms/intervencao", r -> ok(r.db.t("intervencao")));
        s.route("GET", "/api/hierarquia", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            r.db.hierarquia(r.q("tipo"), r.q("codigo"), out);
            return out;
        });

        // lists
        for (String tabela : LISTAS) s.route("GET", "/api/" + tabela, r -> ok(lista(r, tabela, null)));
        s.route("GET", "/api/maquinas", r -> {
            Map<String, String> extra = new LinkedHashMap<>();
            for (String c : new String[]{"DEP_CODIGO", "SET_CODIGO", "PROC_CODIG", "CEL_CODIGO", "MAQ_CODIGO"}) {
                if (!vazio(r.q(c.toLowerCase()))) extra.put(c, r.q(c.toLowerCase()));
            }
            return ok(lista(r, "maquinas", extra));
        });

        // registries
        for (String tabela : CADASTROS) {
            s.route("POST", "/api/" + tabela + "/create", r -> criaCadastro(r, tabela));
            s.route("POST", "/api/" + tabela + "/update", r -> {
                Map<String, Object> row = r.db.byKey(tabela, r.f(r.db.key(tabela)));
                if (row == null) return fail("Registro não encontrado: " + r.f(r.db.key(tabela)));
                row.putAll(campos(r));
                return ok(lista(row));
            });
            s.route("POST", "/api/" + tabela + "/delete", r -> {
                Map<String, Object> row = r.db.byKey(tabela, r.f("codigo"));
                if (row == null) return fail("Registro não encontrado: " + r.f("codigo"));
                r.db.t(tabela).remove(row);
                return ok(lista(row));
            });
        }

        // service requests (SS)
        s.route("POST", "/api/ss/forms/cadastro", r -> abreSS(s, r));
        s.route("POST", "/api/ss/update", r -> {
            Map<String, Object> ss = r.db.byKey("ss", r.f("SS_CODIGO"));
            if (ss == null) return fail("SS não encontrada: " + r.f("SS_CODIGO"));
            if (!"P".equalsIgnoreCase(s(ss.get("APROVADO")))) return fail("SS " + r.f("SS_CODIGO") + " já foi avaliada");
            for (String k : r.form.keySet()) {
                String v = r.f(k);
                ss.put(k, vazio(v) ? null : v);
            }
            normalizaSS(ss);
            historico(r, "SS", s(ss.get("SS_CODIGO")), "SS alterada");
            return ok(ss);
        });
        s.route("POST", "/api/ss/aprovar", r -> aprovaSS(r));
        s.route("GET", "/api/ss/historico", r -> r.db.byKey("ss", r.q("codigo")) == null
                ? fail("SS não encontrada: " + r.q("codigo")) : ok(textoHistorico(r, "SS", r.q("codigo"))));
        s.route("GET", "/api/imagens_ss", r -> ok(r.db.findAll("imagens", "SS_CODIGO", r.q("ss_codigo"))));

        // work orders (OS)
        s.route("POST", "/api/os/forms/cadastro", r -> abreOS(s, r));
        s.route("GET", "/api/os/{codigo}", r -> {
            Map<String, Object> os = os(r, r.p("codigo"));
            if (os == null) return fail("OS não encontrada: " + r.p("codigo"));
            Map<String, Object> res = ok(lista(os));
            res.put("steps", etapas(r, r.p("codigo")));
            return res;
        });
        s.route("POST", "/api/os/{codigo}/etapas", r -> {
            if (os(r, r.p("codigo")) == null) return fail("OS não encontrada: " + r.p("codigo"));
            for (Map<String, Object> e : r.db.findAll("etapas", "OS_CODIGO", r.p("codigo"))) {
                if (r.fAll("etapas[]").contains(s(e.get("MPREV_ORDE")))) e.put("STATUS", "S");
            }
            historico(r, "OS", r.p("codigo"), "Etapas concluídas: " + String.join(", ", r.fAll("etapas[]")));
            Map<String, Object> res = ok(null);
            res.put("steps", etapas(r, r.p("codigo")));
            return res;
        });
        s.route("GET", "/api/os/historico", r -> {
            Map<String, Object> os = r.db.byKey("1".equals(r.q("concluida")) ? "osconclu" : "os", r.q("codigo"));
            if (os == null && os(r, r.q("codigo")) == null) return fail("OS não encontrada: " + r.q("codigo"));
            return ok(textoHistorico(r, "OS", r.q("codigo")));
        });
        s.route("GET", "/api/os/pecas", r -> ok(r.db.findAll("os_pecas", "OS_CODIGO", r.q("os_codigo"))));
        s.route("POST", "/api/os/pecas", r -> lancaPeca(r));
        s.route("GET", "/api/imagens_os", r -> ok(r.db.findAll("imagens", "OS_CODIGO", r.q("os_codigo"))));
        s.route("POST", "/api/anexos_web", r -> {
            if (os(r, r.f("os_codigo")) == null) return fail("OS não encontrada: " + r.f("os_codigo"));
            return ok(anexa(s, r, "OS_CODIGO", r.f("os_codigo")));
        });
        s.route("POST", "/api/anexos_web/girar", r -> gira(s, r));
        s.route("GET", "/api/os/horas_maquina", r -> horasMaquina(r));
        s.route("POST", "/api/os/tempomaqparada", r -> {
            Map<String, Object> os = r.db.byKey("os", r.f("os_codigo"));
            if (os == null) return fail("OS não encontrada: " + r.f("os_codigo"));
            os.put("minutos_totais", (long) Store.toInt(r.f("tempo"), 0));
            historico(r, "OS", r.f("os_codigo"), "Tempo de máquina parada: " + r.f("tempo") + " min");
            return ok(os);
        });
        s.route("POST", "/api/os/concluir_app", r -> concluiOS(s, r));
        s.route("POST", "/api/os/update-pendencia", r -> {
            Map<String, Object> os = r.db.byKey("os", r.f("os_codigo"));
            if (os == null) return fail("OS não encontrada: " + r.f("os_codigo"));
            String pend = r.f("pend_codig");
            if (!vazio(pend) && r.db.byKey("pendencias", pend) == null) return fail("Pendência não encontrada: " + pend);
            os.put("OS_PENDENC", vazio(pend) ? null : pend);
            historico(r, "OS", r.f("os_codigo"), vazio(pend) ? "Pendência retirada" : "Pendência " + pend + " lançada");
            return ok(os);
        });

        // worked hours, stopped time
        s.route("POST", "/api/horastrab", r -> iniciaServico(r));
        s.route("GET", "/api/me/horastrab", r -> {
            if (r.user == null) return fail("Sessão expirada, faça login novamente");
            return ok(aberto(r, null));
        });
        s.route("POST", "/api/me/horastrab", r -> {
            if (r.user == null) return fail("Sessão expirada, faça login novamente");
            Map<String, Object> ht = aberto(r, r.f("os_codigo"));
            if (ht == null) return fail("Não há serviço em execução na OS " + r.f("os_codigo"));
            ht.put("VIRTUA_HNF", vazio(r.f("hora_atual")) ? agora() : r.f("hora_atual"));
            ht.put("HT_DESCRIC", r.f("descricao"));
            ht.put("TZ", r.f("tz"));
            historico(r, "OS", r.f("os_codigo"), "Serviço encerrado às " + ht.get("VIRTUA_HNF") + ": " + r.f("descricao"));
            return ok(ht);
        });
        s.route("POST", "/api/horastrab/registrar", r -> {
            if (os(r, r.f("OS_CODIGO")) == null) return fail("OS não encontrada: " + r.f("OS_CODIGO"));
            if (vazio(r.f("VIRTUA_HNI")) || vazio(r.f("VIRTUA_HNF")) || r.f("VIRTUA_HNI").compareTo(r.f("VIRTUA_HNF")) >= 0) {
                return fail("A hora inicial deve ser anterior à hora final");
            }
            Map<String, Object> ht = campos(r);
            ht.put("HT_CODIGO", r.db.nextCode("HT_CODIGO", "horastrab"));
            ht.put("USUARIO", r.user);
            ht.put("HT_DATA", normalizaData(s(ht.get("HT_DATA"))));
            r.db.t("horastrab").add(ht);
            historico(r, "OS", r.f("OS_CODIGO"), "Horas lançadas: " + r.f("VIRTUA_HNI") + " - " + r.f("VIRTUA_HNF"));
            return ok(ht);
        });
        s.route("POST", "/api/horastrab/valida", r -> validaHoras(r));
        s.route("POST", "/api/parada_funci", r -> {
            if (os(r, r.f("OS_CODIGO")) == null) return fail("OS não encontrada: " + r.f("OS_CODIGO"));
            if (r.db.byKey("cad_paradafunc", r.f("PARADA_CODIGO")) == null) return fail("Motivo de parada não encontrado: " + r.f("PARADA_CODIGO"));
            Map<String, Object> p = campos(r);
            r.db.t("parada_funci").add(p);
            historico(r, "OS", r.f("OS_CODIGO"), "Tempo improdutivo: " + r.f("HORA_INI") + " - " + r.f("HORA_FIM"));
            return ok(p);
        });

        // signatures
        s.route("GET", "/api/assinaturas/{cod}", r -> {
            Map<String, Object> a = r.db.byKey("assinaturas", r.p("cod"));
            return a == null ? fail("Assinatura não encontrada: " + r.p("cod")) : ok(a);
        });
        s.route("POST", "/api/assinaturas", r -> salvaAssinatura(s, r, null));
        s.route("POST", "/api/assinaturas/{cod}", r -> salvaAssinatura(s, r, r.p("cod")));
        s.route("POST", "/api/assinatura_solic", r -> {
            Map<String, Object> a = r.db.byKey("assinaturas", r.f("cod_assinatura_solic"));
            if (a == null) return fail("Assinatura não encontrada: " + r.f("cod_assinatura_solic"));
            Map<String, Object> os = r.db.byKey("C".equals(r.f("os_concluida")) ? "osconclu" : "os", r.f("os_codigo"));
            if (os == null) os = os(r, r.f("os_codigo"));
            if (os == null) return fail("OS não encontrada: " + r.f("os_codigo"));
            os.put("ASSINATURA_SOLIC_COD", (long) Store.toInt(r.f("cod_assinatura_solic"), 0));
            historico(r, "OS", r.f("os_codigo"), "Assinatura do solicitante: " + a.get("NOME"));
            return ok(a);
        });

        // QR code
        s.route("GET", "/api/qrcode/{codigo}/tipos", r -> ok(tipos(r, r.p("codigo"))));
        s.route("GET", "/api/qrcode/{codigo}/fichas", r -> ok(r.db.findAll("fichas", "ATIVO", r.p("codigo"))));
        s.route("GET", "/api/qrcode/{codigo}/progs", r -> ok(r.db.findAll("progs", "ATIVO", r.p("codigo"))));
        s.route("GET", "/api/qrcode/{codigo}", r -> {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("tipos", tipos(r, r.p("codigo")));
            q.put("ficha", r.db.findAll("fichas", "ATIVO", r.p("codigo")));
            q.put("progs", r.db.findAll("progs", "ATIVO", r.p("codigo")));
            return ok(q);
        });

        // checklists
        s.route("GET", "/api/checklist/pendentes", r -> ok(r.db.findAll("checklists", "STATUS", "P")));
        s.route("GET", "/api/checklist/legendas", r -> ok(r.db.t("legendas")));
        s.route("GET", "/api/checklist/{cod}", r -> {
            if (r.db.byKey("checklists", r.p("cod")) == null) return fail("Checklist não encontrada: " + r.p("cod"));
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("ativos", r.db.findAll("checklist_ativos", "CHECK_COD", r.p("cod")));
            d.put("itens", r.db.findAll("checklist_itens", "CHECK_COD", r.p("cod")));
            return ok(d);
        });
        s.route("GET", "/api/checklist/{cod}/itens", r -> ok(r.db.findAll("checklist_itens", "CHECK_COD", r.p("cod"))));
        s.route("GET", "/api/checklist/{cod}/{id}", r -> {
            Map<String, Object> c = checklist(r, r.p("cod"), r.p("id"));
            return c == null ? fail("Checklist não encontrada: " + r.p("cod") + "/" + r.p("id")) : ok(c);
        });
        s.route("POST", "/api/checklist/retorno", r -> retornoChecklist(r));
        s.route("POST", "/api/checklist/{cod}/{id}/assinaturas", r -> {
            if (checklist(r, r.p("cod"), r.p("id")) == null) return fail("Checklist não encontrada: " + r.p("cod") + "/" + r.p("id"));
            for (String cod : r.fAll("ASSINATURA_COD[]")) {
                if (r.db.byKey("assinaturas", cod) == null) return fail("Assinatura não encontrada: " + cod);
            }
            for (String cod : r.fAll("ASSINATURA_COD[]")) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("CHECK_COD", r.p("cod"));
                v.put("CHECK_ID", r.p("id"));
                v.put("ASSINATURA_COD", (long) Store.toInt(cod, 0));
                r.db.t("checklist_assinaturas").add(v);
            }
            return ok(r.db.findAll("checklist_assinaturas", "CHECK_ID", r.p("id")));
        });
        s.route("POST", "/api/checklist/{cod}/{id}/reprogramar", r -> reprograma(r));

        // uploaded files (images, signatures)
        s.route("GET", "/arquivos/{n}/{nome}", r -> {
            Arquivo a = s.files.get("arquivos/" + r.p("n") + "/" + r.p("nome"));
            return a == null ? fail("Arquivo não encontrado") : new Raw(a.tipo, a.bytes);
        });
    }

    // ---- envelope

    static Map<String, Object> ok(Object data) {
        return envelope(true, data, null);
    }

    static Map<String, Object> fail(String msg) {
        return envelope(false, null, msg);
    }

    static Map<String, Object> envelope(boolean success, Object data, String erro) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("data", data);
        m.put("error", erro);
        m.put("error_description", erro);
        return m;
    }

    static List<Map<String, Object>> lista(Map<String, Object> row) {
        List<Map<String, Object>> l = new ArrayList<>();
        l.add(row);
        return l;
    }

    static List<Map<String, Object>> lista(Req r, String tabela, Map<String, String> extra) {
        return r.db.list(tabela, r.q("fields"), r.q("q"), r.q("w"), r.q("orderBy"), r.q("limit"), r.q("page"), extra);
    }

    // ---- helpers

    static boolean vazio(String v) {
        return v == null || v.trim().isEmpty();
    }

    static String hoje() {
        return LocalDate.now().toString();
    }

    static String agora() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /** The form fields sent with a value ("NULL" counts as none), repeated names: the last one. */
    static Map<String, Object> campos(Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : r.form.keySet()) {
            String v = r.f(k);
            if (!vazio(v) && !v.equalsIgnoreCase("NULL")) m.put(k, v.trim());
        }
        return m;
    }

    /** d/M/yyyy or yyyy-M-d as yyyy-MM-dd; anything else as it came. */
    static String normalizaData(String v) {
        if (v == null) return null;
        String[] p = v.trim().split("[/-]");
        try {
            if (v.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0])).toString();
            if (v.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).toString();
        } catch (RuntimeException e) {
            // not a date
        }
        return v;
    }

    /** SS columns as the server keeps them: DATA as yyyy-MM-dd, AFETA_PROD as a number (0.0 = affects). */
    static void normalizaSS(Map<String, Object> ss) {
        ss.put("DATA", normalizaData(s(ss.get("DATA"))));
        try {
            if (ss.get("AFETA_PROD") != null) ss.put("AFETA_PROD", Double.parseDouble(s(ss.get("AFETA_PROD"))));
        } catch (NumberFormatException e) {
            ss.put("AFETA_PROD", null);
        }
    }

    /** OS columns as the server keeps them: the int columns as numbers, dates as yyyy-MM-dd. */
    static void normalizaOS(Map<String, Object> os) {
        for (String c : INTEIROS) os.put(c, (long) Store.toInt(s(os.get(c)), 0));
        os.remove("isConclu");
        for (String c : new String[]{"OS_DATAEMI", "OS_DATAEQU", "OS_DATATER"}) {
            if (os.get(c) != null) os.put(c, normalizaData(s(os.get(c))));
        }
    }

    static void historico(Req r, String tipo, String codigo, String texto) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("TIPO", tipo);
        h.put("CODIGO", codigo);
        h.put("DATA", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        h.put("USUARIO", r.user);
        h.put("TEXTO", texto);
        r.db.t("historico").add(h);
    }

    static String textoHistorico(Req r, String tipo, String codigo) {
        List<String> linhas = new ArrayList<>();
        for (Map<String, Object> h : r.db.findAll("historico", "CODIGO", codigo)) {
            if (tipo.equals(h.get("TIPO"))) {
                linhas.add(h.get("DATA") + " - " + (h.get("USUARIO") == null ? "sistema" : h.get("USUARIO")) + ": " + h.get("TEXTO"));
            }
        }
        return String.join("<br>", linhas);
    }

    /** An OS, open or concluded. */
    static Map<String, Object> os(Req r, String codigo) {
        Map<String, Object> os = r.db.byKey("os", codigo);
        return os != null ? os : r.db.byKey("osconclu", codigo);
    }

    static List<Map<String, Object>> etapas(Req r, String codigo) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : r.db.findAll("etapas", "OS_CODIGO", codigo)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String c : new String[]{"MPREV_ORDE", "MPREV_DESC", "STATUS"}) m.put(c, e.get(c));
            out.add(m);
        }
        return out;
    }

    /** Keeps the request's files and lists each as an image of the SS or OS (col = SS_CODIGO or OS_CODIGO). */
    static List<Map<String, Object>> anexa(SigmaServer s, Req r, String col, String codigo) {
        List<Map<String, Object>> novas = new ArrayList<>();
        for (Arquivo a : r.arquivos) {
            Map<String, Object> img = new LinkedHashMap<>();
            img.put("CODIGO", r.db.nextCode("CODIGO", "imagens"));
            img.put("CAMINHO", guarda(s, a));
            img.put(col, codigo);
            img.put("ROTACAO", 0L);
            r.db.t("imagens").add(img);
            novas.add(img);
        }
        return novas;
    }

    /** Stores a file; its path (CAMINHO) is served at the same path, relative to the domain. */
    static String guarda(SigmaServer s, Arquivo a) {
        String caminho = "arquivos/" + (s.files.size() + 1) + "/" + a.nome.replaceAll("[^A-Za-z0-9._-]", "_");
        s.files.put(caminho, a);
        return caminho;
    }

    // ---- handlers

    static Object login(SigmaServer s, Req r) {
        Map<String, Object> u = r.db.byKey("usuarios", r.f("username"));
        Map<String, Object> res = new LinkedHashMap<>();
        if (u == null || !Objects.equals(s(u.get("SENHA")), r.f("password"))) {
            res.put("success", false);
            res.put("error", "Usuário ou senha inválidos");
            res.put("error_description", "Usuário ou senha inválidos");
            return res;
        }
        if (!vazio(r.f("fcm_id"))) u.put("FCM_ID", r.f("fcm_id"));
        s.login(r, s(u.get("USUARIO")));
        res.put("success", true);
        res.put("nome", u.get("NOME_COMPLETO"));
        res.put("funciCode", u.get("FUNCI_CODI"));
        res.put("grupoId", u.get("GRUPO_ID"));
        res.put("departamentos", u.get("DEPARTAMENTOS"));
        res.put("permissoes", u.get("PERMISSOES"));
        res.put("modulos", u.get("MODULOS"));
        return res;
    }

    static Object criaCadastro(Req r, String tabela) {
        String cod = r.f(r.db.key(tabela)), desc = r.f(r.db.desc(tabela));
        if (vazio(cod) || vazio(desc)) return fail("Informe o código e a descrição");
        if (r.db.byKey(tabela, cod.trim()) != null) return fail("Código já cadastrado: " + cod);
        Map<String, Object> row = campos(r);
        if (tabela.equals("maquinas")) row.put("MAQ_ATIVA", "S");
        r.db.t(tabela).add(row);
        return ok(lista(row));
    }

    /** Answer of the open forms: {success, id, error}. */
    static Map<String, Object> aberta(String id, String erro) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", erro == null);
        m.put("id", id);
        m.put("error", erro);
        m.put("error_description", erro);
        return m;
    }

    /** The first required field of the form config that the row lacks, or null. */
    static String faltando(Req r, String form, Map<String, Object> row) {
        if ("1".equals(r.f("skip_validation"))) return null;
        for (Map<String, Object> c : r.db.t(form)) {
            if (Boolean.TRUE.equals(c.get("requerido")) && row.get(s(c.get("name"))) == null) return s(c.get("label"));
        }
        return null;
    }

    static Object abreSS(SigmaServer s, Req r) {
        Map<String, Object> ss = campos(r);
        ss.remove("skip_validation");
        String falta = faltando(r, "form_ss", ss);
        if (falta != null) return aberta(null, "Campo obrigatório não informado: " + falta);
        String cod = r.db.nextCode("SS_CODIGO", "ss");
        ss.put("SS_CODIGO", cod);
        ss.put("APROVADO", "P");
        ss.putIfAbsent("DATA", hoje());
        ss.putIfAbsent("SS_HORAEMI", agora());
        if (r.user != null) ss.putIfAbsent("SOLICITANT", r.db.byKey("usuarios", r.user).get("NOME_COMPLETO"));
        normalizaSS(ss);
        r.db.t("ss").add(ss);
        anexa(s, r, "SS_CODIGO", cod);
        historico(r, "SS", cod, "SS aberta: " + ss.get("SS_DESCRIC"));
        return aberta(cod, null);
    }

    static Object aprovaSS(Req r) {
        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> ss = r.db.byKey("ss", r.f("SS_CODIGO"));
        String erro = ss == null ? "SS não encontrada: " + r.f("SS_CODIGO")
                : !"P".equalsIgnoreCase(s(ss.get("APROVADO"))) ? "SS " + r.f("SS_CODIGO") + " já foi avaliada"
                : "S".equals(r.f("APROVADO")) && vazio(s(ss.get("TIP_OS_COD"))) ? "A SS precisa de um tipo de OS para ser aprovada"
                : !"S".equals(r.f("APROVADO")) && !"N".equals(r.f("APROVADO")) ? "APROVADO deve ser S ou N" : null;
        res.put("success", erro == null);
        res.put("os_codigo", null);
        res.put("error", erro);
        res.put("error_description", erro);
        if (erro != null) return res;
        if (!vazio(r.f("MOTIVO"))) ss.put("MOTIVO", r.f("MOTIVO"));
        ss.put("APROVADO", r.f("APROVADO"));
        if ("N".equals(r.f("APROVADO"))) {
            ss.put("DH_REPROVA", r.f("DH_ATUAL"));
            historico(r, "SS", s(ss.get("SS_CODIGO")), "SS reprovada: " + r.f("MOTIVO"));
            return res;
        }
        Map<String, Object> os = new LinkedHashMap<>();
        String cod = r.db.nextCode("OS_CODIGO", "os", "osconclu");
        os.put("OS_CODIGO", cod);
        for (String[] c : SS_PARA_OS) {
            if (ss.get(c[0]) != null) os.put(c[1], s(ss.get(c[0])));
        }
        os.put("OS_AFETAPR", ss.get("AFETA_PROD") != null && Double.parseDouble(s(ss.get("AFETA_PROD"))) == 0 ? "0" : "1");
        os.put("OS_DATAEMI", hoje());
        os.put("OS_HORAEMI", agora());
        normalizaOS(os);
        r.db.t("os").add(os);
        ss.put("OS_CODIGO", cod);
        historico(r, "SS", s(ss.get("SS_CODIGO")), "SS aprovada; OS " + cod + " gerada");
        historico(r, "OS", cod, "OS gerada a partir da SS " + ss.get("SS_CODIGO"));
        res.put("os_codigo", cod);
        return res;
    }

    static Object abreOS(SigmaServer s, Req r) {
        Map<String, Object> os = campos(r);
        os.remove("skip_validation");
        os.remove("OS_CODIGO");
        String falta = faltando(r, "form_os", os);
        if (falta != null) return aberta(null, "Campo obrigatório não informado: " + falta);
        String cod = r.db.nextCode("OS_CODIGO", "os", "osconclu");
        os.put("OS_CODIGO", cod);
        os.putIfAbsent("OS_DATAEMI", hoje());
        os.putIfAbsent("OS_HORAEMI", agora());
        os.putIfAbsent("OS_AFETAPR", "1");
        normalizaOS(os);
        r.db.t("os").add(os);
        anexa(s, r, "OS_CODIGO", cod);
        historico(r, "OS", cod, "OS aberta: " + os.get("OS_DESCRIC"));
        return aberta(cod, null);
    }

    static Object concluiOS(SigmaServer s, Req r) {
        String cod = r.f("os_codigo");
        Map<String, Object> os = r.db.byKey("os", cod);
        if (os == null) {
            return fail(r.db.byKey("osconclu", cod) != null ? "A OS " + cod + " já está concluída" : "OS não encontrada: " + cod);
        }
        r.db.t("os").remove(os);
        os.put("OS_DATATER", hoje());
        os.put("OS_HORATER", agora());
        os.put("minutos_totais", (long) Store.toInt(r.f("minutos_totais"), 0));
        if (!vazio(r.f("cau_codigo"))) os.put("CAU_CODIGO", r.f("cau_codigo"));
        if (!vazio(r.f("def_codigo"))) os.put("DEF_CODIGO", r.f("def_codigo"));
        if (!vazio(r.f("sol_codigo"))) os.put("SOL_CODIGO", r.f("sol_codigo"));
        if (Store.toInt(r.f("assinatura_cod"), 0) > 0) os.put("ASSINATURA_COD", (long) Store.toInt(r.f("assinatura_cod"), 0));
        r.db.t("osconclu").add(os);
        anexa(s, r, "OS_CODIGO", cod);
        historico(r, "OS", cod, "OS concluída");
        return ok(os);
    }

    static Object lancaPeca(Req r) {
        if (r.db.byKey("os", r.f("os_codigo")) == null) return fail("OS não encontrada ou já concluída: " + r.f("os_codigo"));
        Map<String, Object> peca = r.db.byKey("pecas", r.f("pc_codigo"));
        if (peca == null) return fail("Peça não encontrada: " + r.f("pc_codigo"));
        double qtd;
        try {
            qtd = Double.parseDouble(r.f("qtd").replace(',', '.'));
        } catch (RuntimeException e) {
            qtd = 0;
        }
        if (qtd <= 0) return fail("Quantidade inválida: " + r.f("qtd"));
        double estoque = peca.get("PC_ESTOATU") == null ? 0 : Double.parseDouble(s(peca.get("PC_ESTOATU")));
        peca.put("PC_ESTOATU", String.format(Locale.ROOT, "%.4f", estoque - qtd));
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("OS_CODIGO", r.f("os_codigo"));
        l.put("PC_CODIGO", peca.get("PC_CODIGO"));
        l.put("PC_DESCRIC", peca.get("PC_DESCRIC"));
        l.put("QTS", String.format(Locale.ROOT, "%.4f", qtd));
        l.put("CC_CODIGO", vazio(r.f("cc_codigo")) ? null : r.f("cc_codigo"));
        l.put("LOTE_CODIGO", vazio(r.f("codigo_lote")) ? null : r.f("codigo_lote"));
        l.put("USUARIO", r.f("email"));
        l.put("DATA", hoje());
        r.db.t("os_pecas").add(l);
        historico(r, "OS", r.f("os_codigo"), "Peça " + peca.get("PC_CODIGO") + " lançada: " + l.get("QTS"));
        return ok(l);
    }

    static Object gira(SigmaServer s, Req r) throws IOException {
        Map<String, Object> img = r.db.byKey("imagens", r.f("codigo"));
        if (img == null) return fail("Imagem não encontrada: " + r.f("codigo"));
        Arquivo a = s.files.get(s(img.get("CAMINHO")));
        BufferedImage src = a == null ? null : ImageIO.read(new ByteArrayInputStream(a.bytes));
        if (src == null) return fail("A imagem não pôde ser lida");
        int dir = Store.toInt(r.f("dir"), 1) < 0 ? -1 : 1, w = src.getWidth(), h = src.getHeight();
        BufferedImage dst = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        AffineTransform t = new AffineTransform();
        t.translate(dir > 0 ? h : 0, dir > 0 ? 0 : w);
        t.rotate(dir * Math.PI / 2);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, t, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, a.nome.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
        a.bytes = out.toByteArray();
        img.put("ROTACAO", (long) ((Store.toInt(s(img.get("ROTACAO")), 0) + 90 * dir + 360) % 360));
        return ok(img);
    }

    /** Minutes from the machine stop (OS_DATAEQU/OS_HORAEQU, else the OS's emission) to the given end. */
    static Object horasMaquina(Req r) {
        Map<String, Object> os = os(r, r.q("codigo"));
        if (os == null) return fail("OS não encontrada: " + r.q("codigo"));
        boolean parada = os.get("OS_DATAEQU") != null;
        LocalDateTime inicio = dataHora(s(os.get(parada ? "OS_DATAEQU" : "OS_DATAEMI")), s(os.get(parada ? "OS_HORAEQU" : "OS_HORAEMI")));
        LocalDateTime fim = dataHora(r.q("data_conclusao"), r.q("hora_conclusao"));
        if (inicio == null || fim == null) return fail("Data ou hora inválida");
        long minutos = ChronoUnit.MINUTES.between(inicio, fim);
        if (minutos < 0) return fail("A conclusão é anterior à parada da máquina");
        Map<String, Object> res = ok(null);
        res.put("horas_maquina", minutos);
        return res;
    }

    static LocalDateTime dataHora(String data, String hora) {
        try {
            String[] h = (vazio(hora) ? "00:00" : hora.trim()).split(":");
            return LocalDate.parse(normalizaData(data)).atTime(Integer.parseInt(h[0]), Integer.parseInt(h[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user's work session still open (on the OS, when given), or null. */
    static Map<String, Object> aberto(Req r, String os) {
        for (Map<String, Object> ht : r.db.findAll("horastrab", "USUARIO", r.user)) {
            if (ht.get("VIRTUA_HNF") == null && (os == null || os.equals(s(ht.get("OS_CODIGO"))))) return ht;
        }
        return null;
    }

    static Object iniciaServico(Req r) {
        if (r.user == null) return fail("Sessão expirada, faça login novamente");
        Map<String, Object> atual = aberto(r, null);
        if (atual != null) return fail("Já existe serviço em execução na OS " + atual.get("OS_CODIGO"));
        if (r.db.byKey("os", r.f("os_codigo")) == null) return fail("OS concluída ou inexistente: " + r.f("os_codigo"));
        Map<String, Object> ht = new LinkedHashMap<>();
        ht.put("HT_CODIGO", r.db.nextCode("HT_CODIGO", "horastrab"));
        ht.put("OS_CODIGO", r.f("os_codigo"));
        ht.put("FUNCI_CODI", r.db.byKey("usuarios", r.user).get("FUNCI_CODI"));
        ht.put("USUARIO", r.user);
        ht.put("HT_DATA", hoje());
        ht.put("VIRTUA_HNI", vazio(r.f("horaInicial")) ? agora() : r.f("horaInicial"));
        ht.put("VIRTUA_HNF", null);
        ht.put("HT_DESCRIC", null);
        ht.put("TZ", null);
        r.db.t("horastrab").add(ht);
        historico(r, "OS", r.f("os_codigo"), "Serviço iniciado às " + ht.get("VIRTUA_HNI"));
        return ok(ht);
    }

    /** start/end ("yyyy-MM-dd HH:mm" or with "T"): ordered and not overlapping the user's closed hours. */
    static Object validaHoras(Req r) {
        LocalDateTime ini = instante(r.f("start")), fim = instante(r.f("end"));
        if (ini == null || fim == null || !ini.isBefore(fim)) return fail("Intervalo de horas inválido");
        for (Map<String, Object> ht : r.db.findAll("horastrab", "USUARIO", r.user)) {
            LocalDateTime a = dataHora(s(ht.get("HT_DATA")), s(ht.get("VIRTUA_HNI")));
            LocalDateTime b = dataHora(s(ht.get("HT_DATA")), s(ht.get("VIRTUA_HNF")));
            if (a != null && b != null && ht.get("VIRTUA_HNF") != null && ini.isBefore(b) && a.isBefore(fim)) {
                return fail("Já existem horas lançadas entre " + ht.get("VIRTUA_HNI") + " e " + ht.get("VIRTUA_HNF"));
            }
        }
        return ok(null);
    }

    static LocalDateTime instante(String v) {
        if (vazio(v)) return null;
        String[] p = v.trim().split("[T ]");
        return p.length == 2 ? dataHora(p[0], p[1]) : null;
    }

    static Object salvaAssinatura(SigmaServer s, Req r, String cod) {
        Map<String, Object> a;
        if (cod == null) {
            if (vazio(r.f("NOME"))) return assinatura(null, "Informe o nome de quem assina");
            if (r.arquivos.isEmpty()) return assinatura(null, "A assinatura não foi enviada");
            a = new LinkedHashMap<>();
            a.put("COD", Long.parseLong(r.db.nextCode("COD", "assinaturas")));
            r.db.t("assinaturas").add(a);
        } else {
            a = r.db.byKey("assinaturas", cod);
            if (a == null) return assinatura(null, "Assinatura não encontrada: " + cod);
        }
        for (String c : new String[]{"NOME", "FUNCAO", "EMAIL"}) {
            if (r.f(c) != null) a.put(c, r.f(c).trim());
        }
        if (!r.arquivos.isEmpty()) a.put("ASSINATURA", guarda(s, r.arquivos.get(r.arquivos.size() - 1)));
        return assinatura(a, null);
    }

    /** AssinaturaActivity.AssinaturaResponse: {success, data: Assinatura, error, error_description}. */
    static Map<String, Object> assinatura(Map<String, Object> a, String erro) {
        return envelope(erro == null, a, erro);
    }

    static List<String> tipos(Req r, String codigo) {
        List<String> tipos = new ArrayList<>();
        if (r.db.byKey("maquinas", codigo) != null) tipos.add("MAQUINA");
        if (r.db.byKey("tags", codigo) != null) tipos.add("TAG");
        if (r.db.byKey("equipamentos", codigo) != null) tipos.add("EQUIPAMENTO");
        return tipos;
    }

    static Map<String, Object> checklist(Req r, String cod, String id) {
        for (Map<String, Object> c : r.db.findAll("checklists", "CHECK_COD", cod)) {
            if (Objects.equals(id, s(c.get("CHECK_ID")))) return c;
        }
        return null;
    }

    /** data = JSON {CHECK_COD, CHECK_ID, CODIGO_TIPO, itens: [{ITEM_CODIG, status, ...}]}: one row per item. */
    static Object retornoChecklist(Req r) {
        Map<String, Object> d;
        try {
            d = SigmaServer.GSON.fromJson(r.f("data"), new TypeToken<Map<String, Object>>() { }.getType());
        } catch (RuntimeException e) {
            d = null;
        }
        if (d == null) return fail("Retorno da checklist inválido");
        if (checklist(r, s(d.get("CHECK_COD")), s(d.get("CHECK_ID"))) == null) {
            return fail("Checklist não encontrada: " + s(d.get("CHECK_COD")) + "/" + s(d.get("CHECK_ID")));
        }
        Object itens = d.remove("itens");
        List<?> lista = itens instanceof List ? (List<?>) itens : new ArrayList<>();
        for (Object o : lista) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : d.entrySet()) row.put(e.getKey(), s(e.getValue()));
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) row.put(String.valueOf(e.getKey()), s(e.getValue()));
            }
            row.put("USUARIO", r.user);
            row.put("DATA", hoje());
            r.db.t("checklist_retorno").add(row);
        }
        return ok(null);
    }

    /** Concludes the pending checklist and schedules its next run (PERIODICIDADE days later). */
    static Object reprograma(Req r) {
        Map<String, Object> c = checklist(r, r.p("cod"), r.p("id"));
        if (c == null || !"P".equals(c.get("STATUS"))) return fail("Checklist pendente não encontrada: " + r.p("cod") + "/" + r.p("id"));
        c.put("STATUS", "C");
        c.put("DATA_CONCLUSAO", hoje());
        Map<String, Object> prox = new LinkedHashMap<>(c);
        long id = 0;
        for (Map<String, Object> o : r.db.findAll("checklists", "CHECK_COD", r.p("cod"))) {
            id = Math.max(id, Store.toInt(s(o.get("CHECK_ID")), 0));
        }
        prox.put("CHECK_ID", String.valueOf(id + 1));
        prox.put("STATUS", "A");
        prox.put("DATA_CONCLUSAO", null);
        prox.put("DATA_PROG", LocalDate.now().plusDays(Store.toInt(s(c.get("PERIODICIDADE")), 7)).toString());
        r.db.t("checklists").add(prox);
        return ok(prox);
    }
}
