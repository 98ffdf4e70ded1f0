/*
 * Models the request body for creating a feedback issue: an outer object with a single fields
 * member, whose FieldsBean carries project, issue type, summary, description, assignee,
 * environment, versions and components. Nested beans come pre-filled with fixed default names and
 * keys, so a caller usually sets only the summary and description and may add versions. @Keep on
 * each class stops the Android shrinker from removing or renaming it, which keeps field names
 * intact for reflective JSON serialization.
 */
package com.talriza.wifiplay.network.tcp.bean.request;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeedbackCreateIssueBean {

    /**
     * Stays null until setFields is called; nothing here creates a FieldsBean by default.
     */
    private FieldsBean fields;

    public FieldsBean getFields() {
        return fields;
    }

    public void setFields(FieldsBean fields) {
        this.fields = fields;
    }

    @Keep
    public static class FieldsBean {

        /**
         * assignee : {"name":"triage_user"}
         * components : [{"name":"yoparty"}]
         * environment : environment
         * project : {"key":"YOPARTY"}
         * issuetype : {"name":"Bug"}
         * versions : [{"name":"yoparty_test_version"}]
         */

        private ProjectBean project = new ProjectBean();

        private IssuetypeBean issuetype = new IssuetypeBean();

        /**
         * Summary and description have no default and stay null unless set.
         */
        private String summary;
        private String description;
        private AssigneeBean assignee = new AssigneeBean();
        private String environment = "environment";
        /**
         * Both lists are created here and seeded by the constructor, so neither is empty on a new
         * instance.
         */
        private List<VersionsBean> versions = new ArrayList<>();
        private List<ComponentsBean> components = new ArrayList<>();

        /**
         * Seeds each list with one default entry; later additions append after it rather than
         * replacing it.
         */
        public FieldsBean() {
            versions.add(new VersionsBean());
            components.add(new ComponentsBean());
        }

        /**
         * Appends rather than replaces: on a new bean, addVersion("x") leaves two entries, with
         * the default name first and "x" second. To drop the default, pass a new list to
         * setVersions instead.
         */
        public void addVersion(String name) {
            VersionsBean versionsBean = new VersionsBean();
            versionsBean.setName(name);
            versions.add(versionsBean);
        }

        public AssigneeBean getAssignee() {
            return assignee;
        }

        public List<ComponentsBean> getComponents() {
            return components;
        }

        public String getDescription() {
            return description;
        }

        public String getEnvironment() {
            return environment;
        }

        public IssuetypeBean getIssuetype() {
            return issuetype;
        }

        public ProjectBean getProject() {
            return project;
        }

        public String getSummary() {
            return summary;
        }

        /**
         * Returns the live list, so changes made through it alter what this bean will serialize.
         */
        public List<VersionsBean> getVersions() {
            return versions;
        }

        public void setAssignee(AssigneeBean assignee) {
            this.assignee = assignee;
        }

        public void setComponents(List<ComponentsBean> components) {
            this.components = components;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEnvironment(String environment) {
            this.environment = environment;
        }

        public void setIssuetype(IssuetypeBean issuetype) {
            this.issuetype = issuetype;
        }

        public void setProject(ProjectBean project) {
            this.project = project;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        /**
         * Replaces the whole list, including the seeded default; passing null leaves the bean with
         * a null versions list.
         */
        public void setVersions(List<VersionsBean> versions) {
            this.versions = versions;
        }
        /**
         * Each nested bean holds one name or key string whose initializer supplies the default
         * shown in its comment, and its setter overrides that default.
         */
        @Keep
        public static class AssigneeBean {
            /**
             * name : triage_user
             */

            private String name = "triage_user";

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
        @Keep
        public static class ComponentsBean {
            /**
             * name : yoparty
             */

            private String name = "yoparty";

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
        @Keep
        public static class IssuetypeBean {
            /**
             * name : Bug
             */

            private String name = "Bug";

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
        @Keep
        public static class ProjectBean {
            /**
             * key : YOPARTY
             */

            private String key = "YOPARTY";

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }
        }
        @Keep
        public static class VersionsBean {
            /**
             * name : yoparty_test_version
             */

            private String name = "yoparty_test_version";

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
