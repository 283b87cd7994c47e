/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: a DAO of one document class, the type argument, over a
 * MongoTemplate, with a per-collection id counter kept in MongoDB.
 */
package jallalor.framework.dao.mongo;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public abstract class AbstractMongoBaseDao<T> {

    protected MongoTemplate mongoTemplate;

    @SuppressWarnings("unchecked")
    private final Class<T> entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    @Autowired
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public T findOneByQuery(Query query) {
        return mongoTemplate.findOne(query, entityClass);
    }

    public List<T> findByQuery(Query query, int limit, int skip) {
        return mongoTemplate.find(query.limit(limit).skip(skip), entityClass);
    }

    public T findById(Object id) {
        return mongoTemplate.findById(id, entityClass);
    }

    public void save(T entity) {
        mongoTemplate.save(entity);
    }

    public void removeById(Object id) {
        mongoTemplate.remove(new Query(Criteria.where("id").is(id)), entityClass);
    }

    public T findAndUpdate(Query query, Update update) {
        return mongoTemplate.findAndModify(query, update, entityClass);
    }

    /** The next value of this collection's counter, incremented atomically. */
    public Long getNextId() {
        Document counter = mongoTemplate.findAndModify(
                new Query(Criteria.where("_id").is(mongoTemplate.getCollectionName(entityClass))),
                new Update().inc("seq", 1L), FindAndModifyOptions.options().upsert(true).returnNew(true),
                Document.class, "counters");
        return ((Number) counter.get("seq")).longValue();
    }
}
