// Local replacement for the app's maintenance server, for tests and runs: the data set of one
// database (tables of rows keyed by the server's column names) and the list query over it.
package sigma2.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class Store {

    /** The columns /api/hierarquia answers, each as "code - description". */
    static final String[] HIERARQUIA = {"DEP_CODIGO", "SET_CODIGO", "PROC_CODIG", "CEL_CODIGO", "CC_CODIGO",
            "MAQ_CODIGO", "TAG_CODIGO", "EQUI_CODIG", "SINT_CODIG", "FUNCI_CODI", "TIP_OS_COD"};

    final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /** table -> {code column, description column} */
    final Map<String, List<String>> keys;

    Store(Map<String, List<String>> keys) {
        this.keys = keys;
    }

    List<Map<String, Object>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    String key(String table) {
        return keys.get(table).get(0);
    }

    String desc(String table) {
        return keys.get(table).get(1);
    }

    /** The first row of the table whose column equals the value. */
    Map<String, Object> find(String table, String col, String val) {
        for (Map<String, Object> row : t(table)) {
            if (val != null && val.equals(s(row.get(col)))) return row;
        }
        return null;
    }

    List<Map<String, Object>> findAll(String table, String col, String val) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : t(table)) {
            if (val != null && val.equals(s(row.get(col)))) out.add(row);
        }
        return out;
    }

    Map<String, Object> byKey(String table, String code) {
        return find(table, key(table), code);
    }

    /** The table whose code column is col (departamentos for DEP_CODIGO), or null. */
    String tableOfKey(String col) {
        for (Map.Entry<String, List<String>> e : keys.entrySet()) {
            if (e.getValue().get(0).equals(col)) return e.getKey();
        }
        return null;
    }

    /** One more than the highest numeric value of col over the tables. */
    String nextCode(String col, String... tabs) {
        long max = 0;
        for (String tab : tabs) {
            for (Map<String, Object> row : t(tab)) {
                try {
                    max = Math.max(max, Long.parseLong(s(row.get(col))));
                } catch (RuntimeException e) {
                    // non-numeric codes do not count
                }
            }
        }
        return String.valueOf(max + 1);
    }

    /** The entity and its ancestors as "code - description", for /api/hierarquia. */
    void hierarquia(String col, String code, Map<String, Object> out) {
        String table = col == null ? null : tableOfKey(col);
        if (table == null || code == null || code.isEmpty() || out.containsKey(col)) return;
        Map<String, Object> row = byKey(table, code);
        if (row == null) return;
        out.put(col, code + " - " + s(row.get(desc(table))));
        for (String c : HIERARQUIA) {
            String v = s(row.get(c));
            if (v != null && !v.isEmpty()) hierarquia(c, v, out);
        }
    }

    /**
     * The list rule of every list endpoint: w = "COL:val;COL:val" equalities (plus the extra ones),
     * orderBy ASC/DESC on the code column (or "COL [ASC|DESC]"), q on code or description with an
     * exact code match first, then page (from 1) of limit rows, projected on fields.
     */
    List<Map<String, Object>> list(String table, String fields, String q, String w, String orderBy,
                                   String limit, String page, Map<String, String> extra) {
        Map<String, String> eq = new LinkedHashMap<>();
        if (w != null) {
            for (String cond : w.split(";")) {
                int i = cond.indexOf(':');
                if (i > 0) eq.put(cond.substring(0, i).trim(), cond.substring(i + 1).trim());
            }
        }
        if (extra != null) eq.putAll(extra);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : t(table)) {
            boolean ok = true;
            for (Map.Entry<String, String> e : eq.entrySet()) {
                if (!e.getValue().equals(s(row.get(e.getKey())))) ok = false;
            }
            if (ok) rows.add(row);
        }
        String sortCol = key(table);
        boolean desc = false;
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] p = orderBy.trim().split("\\s+");
            if (p[0].equalsIgnoreCase("ASC") || p[0].equalsIgnoreCase("DESC")) {
                desc = p[0].equalsIgnoreCase("DESC");
            } else {
                sortCol = p[0];
                desc = p.length > 1 && p[1].equalsIgnoreCase("DESC");
            }
        }
        final String sc = sortCol;
        Comparator<Map<String, Object>> cmp = (a, b) -> compare(s(a.get(sc)), s(b.get(sc)));
        rows.sort(desc ? cmp.reversed() : cmp);
        if (q != null && !q.trim().isEmpty()) {
            String qq = q.trim().toLowerCase();
            List<Map<String, Object>> exact = new ArrayList<>(), part = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                String k = Objects.toString(s(row.get(key(table))), "").toLowerCase();
                String d = Objects.toString(s(row.get(desc(table))), "").toLowerCase();
                if (k.equals(qq)) exact.add(row);
                else if (k.contains(qq) || d.contains(qq)) part.add(row);
            }
            exact.addAll(part);
            rows = exact;
        }
        int lim = toInt(limit, 0), pg = Math.max(1, toInt(page, 1));
        if (lim > 0) {
            int from = Math.min(rows.size(), (pg - 1) * lim);
            rows = rows.subList(from, Math.min(rows.size(), from + lim));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> o = new LinkedHashMap<>();
            if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
                o.putAll(row);
            } else {
                for (String f : fields.split(",")) o.put(f.trim(), row.get(f.trim()));
            }
            o.remove("SENHA");
            out.add(o);
        }
        return out;
    }

    /** Nulls first, then numbers by value, then text. */
    static int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Double x = number(a), y = number(b);
        if (x != null && y != null) return Double.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareToIgnoreCase(b);
    }

    static Double number(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int toInt(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A value as text: whole numbers without ".0". */
    static String s(Object v) {
        if (v == null) return null;
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }
}
