package sigma2.android.model;

/**
 * One field of the dynamic SS / OS form (/api/ss/forms/cadastro, /api/os/forms/cadastro): the
 * column name, its label and how it is drawn. JSON: {name, label, type, isBoolean, requerido,
 * visivel, entity}; type is "text", "date", "hour" or "checkbox", any other type is picked from a
 * registry (isBoolean null).
 */
public class OpenSSConfig {

    public String name;
    public String label;
    public String type;
    /** true/false for yes/no columns, null for the others. */
    public Boolean isBoolean;
    public boolean requerido;
    public boolean visivel;
    /** True for the columns of the record the form saves; the form draws only those. */
    public boolean entity;

    public boolean isTextField() {
        return "text".equals(type);
    }

    public boolean isDateField() {
        return "date".equals(type);
    }

    public boolean isHourField() {
        return "hour".equals(type);
    }

    public boolean isCheckBoxField() {
        return "checkbox".equals(type);
    }

    public boolean isEntityField() {
        return entity;
    }

    public boolean isRequerido() {
        return requerido;
    }

    public boolean isVisivel() {
        return visivel;
    }
}
